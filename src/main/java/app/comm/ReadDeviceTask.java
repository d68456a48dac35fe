/*
 * Reads one attendance device as the body of a coroutine and turns the outcome into a ReadResult.
 * It connects a DeviceClient and reads the serial, the record statistics and the clock. It then
 * checks the stored cursor for that serial to decide whether the attendance log must be fetched. A
 * fetch queues new records through the store and rewrites the cursor in the same preferences, and
 * the next run compares against that cursor. Any Exception becomes a failed ReadResult with a
 * short message.
 */
package app.comm;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * None of its calls suspend, so one invokeSuspend call runs the whole read on the caller's thread
 * and returns the result directly.
 */
public final class ReadDeviceTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final ZkPrefsStore store;

   public final ZkTarget target;

   public final JSONObject config;

   public ReadDeviceTask(ZkPrefsStore store, ZkTarget target, JSONObject config, Continuation completion) {
      super(2, completion);
      this.store = store;
      this.target = target;
      this.config = config;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // The value argument is dropped; the copy shares store, target and config with this one.
      return new ReadDeviceTask(this.store, this.target, this.config, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Makes a fresh copy bound to completion and runs its body at once with Unit as the
      // incoming result.
      return ((ReadDeviceTask) this.create(scope, (Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if this coroutine was resumed with a failure, before any device work starts.
      ResultKt.throwOnFailure(result);
      String transport = this.config.optString("transport");
      boolean blank = StringsKt.isBlank(transport);
      Exception error;
      try {
         // A blank transport setting is passed on as null, not as the blank text.
         String transportName = blank ? null : transport;
         String ip = this.target.ip;
         Intrinsics.checkNotNull(ip);
         DeviceClient client = new DeviceClient(ip, this.target.port, this.target.commKey, transportName, 8);
         client.connect();
         ReadResult readResult;
         try {
            // The serial is read first because both the cursor and the queue are keyed by it.
            String serial = client.readSerialNumber();
            ZkSizes sizes = client.getStatistics();
            DeviceTime deviceTime = client.getTime();
            Cursor cursor = this.store.getCursor(serial);
            int recordCount = sizes.records;
            int queued;
            // Log unchanged since the last read and not at capacity: nothing new to fetch
            if (cursor != null && cursor.count == recordCount
                  && (sizes.recordCapacity <= 0 || recordCount < sizes.recordCapacity)) {
               // A missing cursor always forces a read, and a recordCapacity of zero or less
               // disables the capacity check.
               queued = 0;
            } else {
               // Reached when there is no cursor, when its count differs from the device total, or
               // when the total has reached a positive capacity. For example, a stored count of
               // 500 against 520 records triggers a fetch, and so do 3000 records with a capacity
               // of 3000.
               List attendance = client.readAttendance(recordCount);
               // Cutoff 72 hours before the device clock, in UTC
               queued = this.store.appendQueue(serial, DeviceSync.filterNewRecords(attendance, cursor,
                     DeviceSync.toDateTime(DeviceSync.toUtcMillis(deviceTime) - 72 * 3600000L, "UTC")));
               // The cursor key comes from the last fetched record; an empty list or a null key
               // stores an empty string.
               ZkRecord last = (ZkRecord) (attendance.isEmpty() ? null : attendance.get(attendance.size() - 1));
               // Counts every fetched record, including those the filter kept out of the queue.
               int size = attendance.size();
               String lastTs = "";
               String lastKey;
               if (last == null || (lastKey = last.toKey()) == null) {
                  lastKey = "";
               }

               // Latest record time among the fetched records
               Iterator iterator = attendance.iterator();
               // Strict comparison keeps the first of equal times; for times 08:00, 09:30 and
               // 09:10 the result is 09:30.
               DeviceTime latest;
               if (!iterator.hasNext()) {
                  latest = null;
               } else {
                  latest = ((ZkRecord) iterator.next()).time;
                  while (iterator.hasNext()) {
                     DeviceTime time = ((ZkRecord) iterator.next()).time;
                     if (latest.compareTo(time) < 0) {
                        latest = time;
                     }
                  }
               }

               // With no records fetched, the previous cursor time is kept; with no cursor either,
               // ts stays empty.
               if (latest != null) {
                  lastTs = latest.toString();
               } else if (cursor != null) {
                  lastTs = cursor.ts;
               }

               // The stored count is the fetched list size, which the next run compares against
               // the device record total.
               this.store.prefs.edit()
                     .putString("cursor:".concat(serial),
                           new JSONObject().put("count", size).put("key", lastKey).put("ts", lastTs).toString())
                     .commit();
            }

            // The cursor write above uses commit, which blocks until the write is saved.
            // recordTotal is the device's own total, not the fetched size.
            Integer recordTotal = recordCount;
            // deviceInfo is read here, while the client is still open; the message slot is null on
            // success.
            readResult = new ReadResult(true, serial, null, sizes.users, recordTotal, deviceTime, client.deviceInfo, queued);
         } catch (Throwable thrown) {
            // closeFinally gets the client on both paths, with the error here, which is then rethrown
            // to the outer catch.
            CloseableKt.closeFinally(client, thrown);
            // closeFinally attaches any failure while closing to the original error as suppressed,
            // so the original error is the one rethrown.
            throw thrown;
         }

         // A failure while closing here also reaches the outer catch and becomes a failed result.
         CloseableKt.closeFinally(client, null);
         return readResult;
      } catch (Exception caught) {
         error = caught;
      }

      // Every Exception ends as a failed result carrying the target's serial (null while unknown); other
      // Throwables propagate.
      String targetId = this.target.sn;
      String message;
      // SocketTimeoutException and UnknownHostException are tested before IOException, their
      // superclass, so they keep their own messages.
      if (error instanceof ZkException) {
         // A ZkException keeps its own message; only a null message is replaced by fixed text.
         message = error.getMessage();
         if (message == null) {
            message = "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e15\u0e2d\u0e1a\u0e1c\u0e34\u0e14\u0e23\u0e39\u0e1b";
         }
      } else if (error instanceof SocketTimeoutException) {
         // Fixed text with no detail from the exception.
         message = "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e15\u0e2d\u0e1a (\u0e2b\u0e21\u0e14\u0e40\u0e27\u0e25\u0e32) \u2014 \u0e40\u0e1b\u0e34\u0e14\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07/\u0e2a\u0e32\u0e22 LAN/IP \u0e16\u0e39\u0e01\u0e44\u0e2b\u0e21";
      } else if (error instanceof UnknownHostException) {
         message = "IP \u0e1c\u0e34\u0e14\u0e23\u0e39\u0e1b";
      } else if (error instanceof IOException) {
         // The detail is cut to its first 120 characters before a fixed hint is appended; a
         // shorter text is kept whole.
         String detail = error.getMessage();
         // A null message falls back to the exception's simple class name.
         message = StringsKt.take(detail == null ? error.getClass().getSimpleName() : detail, 120)
               .concat(" \u2014 \u0e15\u0e23\u0e27\u0e08\u0e27\u0e48\u0e32\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e22\u0e39\u0e48 \u00b7 \u0e2a\u0e32\u0e22 LAN \u00b7 IP \u0e15\u0e23\u0e07\u0e01\u0e31\u0e1a\u0e40\u0e21\u0e19\u0e39 COMM");
      } else {
         // Any other Exception gets its message or class name cut to 200 characters, with no hint.
         // This includes the NullPointerException from the null check on a missing ip.
         String detail = error.getMessage();
         message = StringsKt.take(detail == null ? error.getClass().getSimpleName() : detail, 200);
      }

      // The failed result carries no counts, time or device info, and queued is 0.
      return new ReadResult(false, targetId, message, null, null, null, null, 0);
   }
}
