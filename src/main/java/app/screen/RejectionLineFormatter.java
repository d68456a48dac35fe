package app.screen;

import java.util.Date;

import app.punch.PunchRejection;
import app.punch.PunchRejectionStore;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class RejectionLineFormatter extends Lambda implements Function1 {
    /**
     * Holds no state, so this single shared instance serves every call.
     */
    public static final RejectionLineFormatter INSTANCE = new RejectionLineFormatter(1);

    public RejectionLineFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object item) {
        String directionLabel;
        PunchRejection rejection = (PunchRejection) item;
        Intrinsics.checkNotNullParameter(rejection, "it");
        long punchedAt = rejection.punchedAt;
        // A timestamp of zero or less counts as unknown and shows the fallback text instead of an
        // epoch date.
        String timeText = punchedAt > 0 ? PunchRejectionStore.timestampFormat.format(new Date(punchedAt)) : "ไม่ทราบเวลา";
        String direction = rejection.direction;
        if (direction != null) {
            // The case labels are the String hash codes of "out", "in", "break_start" and
            // "break_end". The equals check guards against other strings with the same hash.
            // Unknown or null directions get the fallback label.
            switch (direction.hashCode()) {
                case 110414:
                    if (direction.equals("out")) {
                        directionLabel = "ออกงาน";
                        break;
                    }
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
                case 3365:
                    if (direction.equals("in")) {
                        directionLabel = "เข้างาน";
                        break;
                    }
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
                case 1752466722:
                    if (direction.equals("break_start")) {
                        directionLabel = "เริ่มพัก";
                        break;
                    }
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
                case -1897629285:
                    if (direction.equals("break_end")) {
                        directionLabel = "เลิกพัก";
                        break;
                    }
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
                default:
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
            }
        } else {
            directionLabel = "ไม่ระบุทิศทาง";
        }
        String displayMessage = rejection.displayMessage();
        StringBuilder sb = new StringBuilder();
        sb.append(timeText);
        sb.append(" · ");
        sb.append(rejection.who);
        sb.append(" · ");
        sb.append(directionLabel);
        // The newline and six spaces place the message on its own line, indented under the
        // summary.
        sb.append("\n      ");
        sb.append(displayMessage);
        // Result shape: "• time · who · direction", then the indented message on the next line.
        return "• " + sb.toString();
    }
}
