/*
 * Renders one PunchRejection as a bulleted two-line entry: a summary of time, who and a direction
 * label, then its display message indented beneath. It holds no state and is reached through
 * INSTANCE. Like any Function1 it takes an untyped item, which it casts to PunchRejection.
 */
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
        // A null item fails here, naming the parameter "it", before any formatting starts.
        Intrinsics.checkNotNullParameter(rejection, "it");
        // The date text comes from PunchRejectionStore's shared timestampFormat, so changing that
        // pattern changes these lines too.
        long punchedAt = rejection.punchedAt;
        // A timestamp of zero or less counts as unknown and shows the fallback text instead of an
        // epoch date.
        String timeText = punchedAt > 0 ? PunchRejectionStore.timestampFormat.format(new Date(punchedAt)) : "ไม่ทราบเวลา";
        String direction = rejection.direction;
        // Java throws on a switch over a null String, so null needs this separate branch.
        if (direction != null) {
            // Unknown or null directions get the fallback label.
            switch (direction) {
                case "out":
                    directionLabel = "ออกงาน";
                    break;
                case "in":
                    directionLabel = "เข้างาน";
                    break;
                case "break_start":
                    directionLabel = "เริ่มพัก";
                    break;
                case "break_end":
                    directionLabel = "เลิกพัก";
                    break;
                default:
                    directionLabel = "ไม่ระบุทิศทาง";
                    break;
            }
        } else {
            directionLabel = "ไม่ระบุทิศทาง";
        }
        // As PunchRulesTest shows, a non-blank message is used as it stands, and a blank or absent
        // one falls back to the reason's text.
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
