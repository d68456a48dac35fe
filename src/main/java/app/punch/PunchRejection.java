/*
 * Describes one punch that the server refused: who punched, in which direction, when it was
 * punched and recorded, the server's reason code and an optional message. displayMessage turns a
 * record into text for the kiosk operator. It prefers the server's own message and otherwise maps
 * the reason code to fixed localized guidance. Equality and hashing use all seven fields, and
 * PunchRejectionStore builds and stores these records.
 */
package app.punch;

import java.text.SimpleDateFormat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PunchRejection {
    public final String direction;
    public final String message;
    public final String reason;
    /**
     * PunchRejectionStore.countUnseen compares this against a stored seen-at value, and it loads
     * as 0 when absent.
     */
    public final long recordedAt;
    public final long punchedAt;
    public final String uuid;
    public final String who;

    public PunchRejection(String uuid, String who, String direction, long punchedAt, String reason, long recordedAt, String message) {
        // Only reason is null-checked here; loadEntries replaces a blank reason with "unknown"
        // before it builds a record.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.uuid = uuid;
        this.who = who;
        this.direction = direction;
        this.punchedAt = punchedAt;
        this.reason = reason;
        this.recordedAt = recordedAt;
        this.message = message;
    }

    /**
     * Returns the message when it holds any non-whitespace text. A null or blank message, such as
     * "   ", falls through to the reason-based text.
     */
    public final String displayMessage() {
        String message = this.message;
        if (message != null) {
            if (StringsKt.isBlank(message)) {
                message = null;
            }
            if (message != null) {
                return message;
            }
        }
        SimpleDateFormat simpleDateFormat = PunchRejectionStore.timestampFormat;
        String reason = this.reason;
        Intrinsics.checkNotNullParameter(reason, "reason");
        // Reasons are matched by case-sensitive prefix in this order, and the first match wins. A
        // reason starting with "too_early_in" gets the text at the bottom of the method, and
        // "too_soon_out" gets the too_soon text.
        if (!StringsKt.startsWith(reason, "too_early_in", false)) {
            if (StringsKt.startsWith(reason, "too_early_out", false)) {
                return "ยังไม่ถึงเวลากดออกงานตามที่ร้านกำหนด — ถ้าต้องออกก่อนเวลาจริง ให้ส่งคำขอแก้เวลา";
            }
            if (StringsKt.startsWith(reason, "too_soon", false)) {
                return "ตอกซ้ำทิศทางเดิมเร็วเกินกำหนด — ถ้าเป็นการตอกจริง ให้หัวหน้าคีย์เวลาให้ในระบบหลังร้าน";
            }
            if (StringsKt.startsWith(reason, "outside_geofence", false)) {
                return "อยู่นอกรัศมีร้านที่ตั้งไว้ — ตรวจพิกัดสาขาในระบบหลังร้าน แล้วคีย์เวลาให้";
            }
            if (StringsKt.startsWith(reason, "location_required", false)) {
                return "ร้านบังคับให้ส่งพิกัด แต่เครื่องนี้ส่งไม่ได้ — ปิดข้อบังคับพิกัดสำหรับตู้ หรือคีย์เวลาให้";
            }
            if (StringsKt.startsWith(reason, "invalid_qr", false)) {
                return "บัตรนี้ใช้ไม่ได้ — ให้พนักงานใช้ PIN แทน แล้วแจ้งหัวหน้าออกบัตรใหม่";
            }
            if (StringsKt.startsWith(reason, "invalid_payload", false)) {
                return "ข้อมูลที่ตู้ส่งไปไม่ครบ/ผิดรูปแบบ — แจ้งผู้ดูแลระบบพร้อมเวลาที่ตอก แล้วคีย์เวลาให้";
            }
            if (StringsKt.startsWith(reason, "invalid_pin", false)) {
                return "PIN ไม่ถูกต้อง (ตอกตอนออฟไลน์ เพิ่งตรวจได้ตอนส่ง) — ให้พนักงานตอกใหม่ หรือคีย์เวลาให้";
            }
            if (StringsKt.startsWith(reason, "pin_ambiguous", false)) {
                return "PIN นี้ซ้ำกันหลายคน — แก้ PIN ให้ไม่ซ้ำในระบบหลังร้าน แล้วคีย์เวลาให้";
            }
            if (StringsKt.startsWith(reason, "session_expired", false)) {
                return "ตั๋วยืนยันตัวหมดอายุก่อนส่งถึงเซิร์ฟเวอร์ — ให้พนักงานตอกใหม่ หรือคีย์เวลาให้";
            }
            // These two reason prefixes share one text.
            if (StringsKt.startsWith(reason, "employee_not_found", false) || StringsKt.startsWith(reason, "employee_not_resolved", false)) {
                return "เซิร์ฟเวอร์หาพนักงานคนนี้ในสาขานี้ไม่เจอ (ลาออก/ย้ายสาขา?) — ตรวจในระบบหลังร้าน";
            }
            // Any reason starting with "http_" is shown verbatim inside the text, so "http_500"
            // appears as "(http_500)".
            if (StringsKt.startsWith(reason, "http_", false)) {
                return "เซิร์ฟเวอร์ไม่รับข้อมูลชุดนี้ (" + reason + ") — แจ้งผู้ดูแลระบบพร้อมเวลาที่ตอก";
            }
            // Unrecognised reasons still display, with the raw code embedded in the text.
            return "ถูกปฏิเสธ: " + reason + " — แจ้งผู้ดูแลระบบพร้อมเวลาที่ตอก";
        }
        return "ยังไม่ถึงเวลากดเข้างานตามที่ร้านกำหนด — รอถึงเวลาแล้วกดใหม่";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PunchRejection)) {
            return false;
        }
        PunchRejection punchRejection = (PunchRejection) other;
        String otherUuid = punchRejection.uuid;
        // Nullable fields use null-safe equality, and the two timestamps compare as plain longs.
        return Intrinsics.areEqual(this.uuid, otherUuid) && Intrinsics.areEqual(this.who, punchRejection.who) && Intrinsics.areEqual(this.direction, punchRejection.direction) && this.punchedAt == punchRejection.punchedAt && Intrinsics.areEqual(this.reason, punchRejection.reason) && this.recordedAt == punchRejection.recordedAt && Intrinsics.areEqual(this.message, punchRejection.message);
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in the same order as equals; a null direction or
        // message adds 0.
        int uuidPart = this.uuid.hashCode() * 31;
        int whoPart = (this.who.hashCode() + uuidPart) * 31;
        String direction = this.direction;
        int punchedPart = Long.hashCode(this.punchedAt) + ((whoPart + (direction == null ? 0 : direction.hashCode())) * 31);
        int recordedHash = Long.hashCode(this.recordedAt);
        int reasonPart = (this.reason.hashCode() + (punchedPart * 31)) * 31;
        String message = this.message;
        return ((reasonPart + recordedHash) * 31) + (message != null ? message.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Entry(uuid=" + this.uuid + ", who=" + this.who + ", direction=" + this.direction + ", punchedAt=" + this.punchedAt + ", reason=" + this.reason
                + ", recordedAt=" + this.recordedAt + ", message=" + this.message + ")";
    }
}
