/*
 * Turns text into a square QR bitmap inside a coroutine step. create copies text and size into a
 * fresh task bound to the given completion, and invoke runs that copy's invokeSuspend at once, so
 * each call works on its own instance. Encoding runs synchronously in invokeSuspend, and a failure
 * becomes null instead of an exception.
 */
package app.screen;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import kotlin.ResultKt;

/** The QR drawing step: a suspend block giving text as a QR bitmap, size pixels square, or null. */
public final class QrBitmapTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final String text;
    public final int size;

    public QrBitmapTask(String text, int size, Continuation completion) {
        super(2, completion);
        this.text = text;
        this.size = size;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The receiver acts as a template: each run gets a new task, so runs never share the scope
        // field.
        QrBitmapTask task = new QrBitmapTask(this.text, this.size, completion);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object input, Object completion) {
        return ((QrBitmapTask) create(input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object bitmap;
        // Rethrows when the step resumes with a failed result; invoke always passes Unit, which
        // goes through.
        ResultKt.throwOnFailure(result);
        String text = this.text;
        int size = this.size;
        // Any Throwable from the encoder, Errors included, is caught here and never escapes this
        // coroutine step.
        try {
            bitmap = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size);
        } catch (Throwable error) {
            bitmap = ResultKt.createFailure(error);
        }
        // A failed attempt yields null instead of the failure wrapper
        return bitmap instanceof Result.Failure ? null : bitmap;
    }
}
