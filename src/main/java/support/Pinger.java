package support;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/** Draws text as a QR code bitmap of the given size (zxing). */
public final class Pinger {
    private Pinger() {
    }

    public static Bitmap ping(String text, int width, int height) throws WriterException {
        return new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, width, height);
    }
}
