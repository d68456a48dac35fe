/*
 * Sends the entered PIN to the server's PIN login endpoint and either shows a confirmation card
 * for the matched employee or handles the failure. The class is itself a suspend function over a
 * CoroutineScope, so it can be passed where a coroutine block is expected. It clears the screen's
 * submitting flag and overlay first. On success it reads the employee and next direction, checks
 * local punch history against the cooldown preference, then shows the card and starts a
 * CountdownLoop job stored in screen.submitJob. Codes 409, 401 and 429 show an alert. Any other
 * failure queues a PIN punch through submitPunch.
 */
package app.screen

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.common.BigActionListener
import app.punch.ButtonStyles
import app.punch.ClickActionListener
import app.punch.Theme
import com.dorvitro.kiosk.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import widgets.dp
import widgets.iconView
import widgets.label
import widgets.roundedBackground

/**
 * Implements the function type suspend (CoroutineScope) -> Unit; the scope argument is never read
 * in the body.
 */
class PinLoginAction(
    val screen: KioskScreen,
    val pin: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = screen.api.request("/api/hr/auth/pin", "POST", JSONObject().put("pin", pin).toString())
        // Both steps run before any branch, so every outcome below starts with submitting cleared
        // and the previous overlay gone.
        screen.submitting = false
        screen.dismissOverlay()
        val clock = screen.clock

        if (result.isOk) {
            // A body that is not valid JSON becomes null here instead of throwing, and falls into
            // the format alert below.
            val json = try {
                JSONObject(result.body)
            } catch (e: Throwable) {
                null
            }
            val emp = json?.optJSONObject("employee")
            // A missing or non-numeric id reads as 0, which the check below rejects the same way
            // as a missing employee object.
            val empId = emp?.optLong("id", 0) ?: 0L
            if (json == null || emp == null || empId <= 0L) {
                screen.resetPin()
                screen.showAlert("เซิร์ฟเวอร์ตอบกลับไม่ถูกรูปแบบ", "ลองใหม่อีกครั้ง หรือแจ้งผู้ดูแลระบบ")
                return
            }
            // org.json's optString turns a JSON null into the text "null", so that text is
            // rejected for both names.
            var name = emp.optString("nickname").takeUnless { it.isBlank() || it == "null" }
            if (name == null) name = emp.optString("name").takeUnless { it.isBlank() || it == "null" }
            // When neither name is usable the label is built from the id, for example id 17 gives
            // "พนักงาน #17".
            if (name == null) name = "พนักงาน #$empId"
            screen.resetPin()
            // optString returns an empty string for a missing key, so an absent next_direction
            // defaults to "in"; unlike the names, the text "null" is not filtered here.
            val direction = json.optString("next_direction").takeUnless { it.isBlank() } ?: "in"
            val person = IdentifiedEmployee(empId, name, direction)

            // This single clock reading serves as "now" for both the cooldown check and the
            // worked-time figure.
            val serverNow = clock.currentReading().epochMs
            val cooldownSec = screen.config.prefs.getInt("policy_min_punch_gap_seconds", 60)
            val last = screen.history.lastPunch(person.id)
            // Flags a repeat only when the last local punch has the same direction, the cooldown
            // is positive and the elapsed time is between 0 and the cooldown inclusive. With a 60
            // s cooldown, a last "in" 45,000 ms ago and a next "in" gives true. A last punch dated
            // after the clock reading gives a negative gap and false.
            val duplicateLocal = last != null && last.kind == person.nextDirection && cooldownSec > 0 &&
                (serverNow - last.atMs).let { it in 0L..(cooldownSec * 1000L) }

            val a = screen.activity
            val root = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(a, 28), dp(a, 22), dp(a, 28), dp(a, 22))
                background = roundedBackground(a, Theme.surface, 20f, Theme.border)
            }
            // first character of the name, skipping Thai leading vowels and spaces
            val firstLetter = name.trim().firstOrNull { it !in "เแโใไ" && !it.isWhitespace() }
            // Uppercasing with Locale.ROOT changes Latin letters and leaves Thai unchanged; a name
            // made only of skipped characters shows "?".
            val initials = firstLetter?.toString()?.uppercase(Locale.ROOT) ?: "?"
            root.addView(
                label(a, initials, 80 * 0.42f, Theme.onAccent, true).apply {
                    gravity = Gravity.CENTER; includeFontPadding = false
                    background = GradientDrawable().apply {
                        // floorMod keeps the index non-negative even for a negative hashCode, so
                        // the same name always gets the same colour. For example, a hash of -7
                        // with 5 colours gives index 3.
                        shape = GradientDrawable.OVAL; setColor(ButtonStyles.palette[Math.floorMod(name.hashCode(), ButtonStyles.palette.size)])
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(a, 80), dp(a, 80))
                },
                LinearLayout.LayoutParams(dp(a, 80), dp(a, 80),
            ))
            root.addView(label(a, name, 28f, Theme.textPrimary, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 10)
                })
            root.addView(
                label(a, "ใช่คุณไหม? แตะปุ่มด้านล่างเพื่อบันทึกเวลา", 15f, Theme.textMuted, false).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 2)
                },
            )

            // The worked-time line appears only for an "out" punch and only when local history can
            // supply a value.
            val workedMinsPre = screen.history.workedSince(person.id, serverNow)
            if (direction == "out" && workedMinsPre != null) {
                root.addView(
                    label(a, "ทำงานมาแล้ว ${KioskScreen.formatDuration(workedMinsPre)} (นับจากเครื่องนี้)", 14f, Theme.textMuted, false),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(a, 4)
                    },
                )
            }
            if (duplicateLocal) {
                val actionTH = KioskScreen.statusLabel(direction)
                root.addView(
                    label(a, "⚠ เพิ่งตอก “$actionTH” ไปเมื่อ ${(serverNow - last!!.atMs) / 1000} วินาทีก่อน\n" +
                        "ถ้ากดอีกครั้ง เซิร์ฟเวอร์จะปฏิเสธ (ตอกซ้ำเร็วเกิน $cooldownSec วินาที)", 13f, Theme.warning, false).apply {
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(a, 10)
                    })
            }
            val actionTH = KioskScreen.statusLabel(direction)
            // "in" maps to the success colour and login icon, and "out" to danger and logout. Any
            // other direction value gets the warning colour and the coffee icon.
            val palette = when {
                direction == "in" -> Theme.success
                direction == "out" -> Theme.danger
                else -> Theme.warning
            }
            val glyph = when {
                direction == "in" -> R.drawable.ic_login
                direction == "out" -> R.drawable.ic_logout
                else -> R.drawable.ic_coffee
            }
            val onConfirm = BigActionListener(screen, 2, person)
            val confirm = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                isClickable = true
                contentDescription = actionTH
                minimumHeight = dp(a, 64)
                setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 12))
            }
            val corner = dp(a, 18).toFloat()
            // gradient start colour for the button
            val startColor = when (palette) {
                Theme.success -> Color.rgb(22, 163, 74)
                Theme.danger -> Theme.dangerDeep
                else -> palette
            }
            // StateListDrawable uses the first entry whose states match, so pressed must precede
            // enabled. The empty state set comes last and covers the disabled case.
            confirm.background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(ButtonStyles.darken(startColor), ButtonStyles.darken(palette))).apply {
                        cornerRadius = corner
                    },
                )
                addState(
                    intArrayOf(android.R.attr.state_enabled),
                    GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(startColor, palette)).apply {
                        cornerRadius = corner
                    },
                )
                addState(intArrayOf(), GradientDrawable().apply {
                    setColor(Theme.disabledSurface)
                    cornerRadius = corner
                    setStroke(dp(a, 1), Theme.border)
                })
            }
            // Duplicating the parent state lets the icon and the label's colour list follow the
            // row's pressed and enabled state.
            val icon = iconView(a, glyph, Theme.onAccent, 26).apply { isDuplicateParentStateEnabled = true }
            confirm.addView(icon, LinearLayout.LayoutParams(dp(a, 26), dp(a, 26)).apply {
                marginEnd = dp(a, 10)
            })
            confirm.addView(label(a, actionTH, 21f, Theme.onAccent, true).apply {
                isDuplicateParentStateEnabled = true
                setTextColor(ButtonStyles.buildTextColors(Theme.onAccent))
            })
            // Clicks go through ClickActionListener, which wraps the BigActionListener that holds
            // the identified person.
            confirm.setOnClickListener(ClickActionListener(onConfirm, 1))
            // This final 76 dp minimum replaces the 64 dp value set in the apply block above.
            confirm.minimumHeight = dp(a, 76)
            root.addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 18)
            })

            // Starts empty; the same view is passed to CountdownLoop below.
            val countdown = label(a, "", 12f, Theme.textMuted, false).apply { gravity = Gravity.CENTER }
            root.addView(countdown, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 10)
            })
            root.addView(
                screen.createButton("ไม่ใช่ฉัน / ยกเลิก", Theme.textMuted, ActionRunner(screen, 3)).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )

            screen.showOverlay(root, false)
            // The loop runs in the activity's lifecycleScope, so it is cancelled when that
            // lifecycle is destroyed. Its Job is kept on the screen.
            val job = a.lifecycleScope.launch(block = CountdownLoop(countdown, screen))
            screen.submitJob = job
        } else {
            when (result.code) {
                // These three known rejections reset the PIN and show their own alert without
                // queuing anything.
                409 -> { screen.resetPin(); screen.showAlert("PIN นี้ซ้ำกับพนักงานคนอื่น", "ระบบไม่เดาว่าเป็นใคร — แจ้งหัวหน้าให้เปลี่ยน PIN ให้ไม่ซ้ำ แล้วตอกใหม่") }
                401 -> { screen.resetPin(); screen.showAlert("PIN ไม่ถูกต้อง", "ลองใหม่อีกครั้ง — ถ้าลืม PIN ให้แจ้งหัวหน้าตั้งใหม่ให้") }
                429 -> { screen.resetPin(); screen.showAlert("ใส่ PIN ผิดหลายครั้งเกินไป", "รอสักครู่แล้วลองใหม่ ระหว่างนี้ให้หัวหน้าคีย์เวลาให้ก่อนได้") }
                else -> {
                    val msg = screen.api.describeError(result.code)
                    // The timestamp is taken now, so the queued punch carries the time of this
                    // attempt together with the raw PIN and the error text.
                    val stamp = clock.currentReading()
                    val payload = JSONObject().put("pin", pin)
                    val queued = screen.queue.buildPunch(null, "pin", payload)
                    screen.resetPin(); screen.submitPunch(queued, null, null, stamp, null, msg)
                }
            }
        }
    }
}
