/*
 * Shows a non-cancelable consent dialog whose body text carries in-app legal links. After it
 * appears, its window is resized to fit the content, capped at 90% of screen width and 88% of
 * screen height. Agree dismisses the dialog and calls onAgreed. Disagree opens a second, retention
 * dialog: its review button goes back to the consent dialog and its exit button closes both and
 * calls onExit.
 */
package com.norvotia.followread.ui.legal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvotia.followread.R

/**
 * 同意弹窗：用户协议 + 隐私政策 + 未成年人个人信息保护说明 + 权限说明。
 * 主链路：尽量利用窗口可用高度放大对话窗口，显著缩小正文滚动区域。
 */
object ConsentDialog {

    private const val PRIVACY_POLICY_DEEPLINK = "followread://legal/privacy"
    private const val USER_AGREEMENT_DEEPLINK = "followread://legal/terms"
    private const val MINOR_PRIVACY_DEEPLINK = "followread://legal/minor-privacy"

    /**
     * The buttons get null listeners here, and the real ones are attached in the show listener,
     * because getButton returns them only once the dialog is shown. Replacing the click listeners
     * also removes AlertDialog's automatic dismiss.
     */
    fun show(activity: Activity, onAgreed: () -> Unit, onExit: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_consent, null, false)
        val bodyView = view.findViewById<TextView>(R.id.consent_body)
        bodyView.text = buildBody(activity)
        // Without LinkMovementMethod, taps on the ClickableSpans in the body would not fire.
        bodyView.movementMethod = LinkMovementMethod.getInstance()

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_dialog_btn_agree, null)
            .setNegativeButton(R.string.consent_dialog_btn_disagree, null)
            .create()

        dialog.setOnShowListener {
            val dm = activity.resources.displayMetrics
            val targetWidthPx = (dm.widthPixels * 0.90f).toInt()
            val maxHeightPx = (dm.heightPixels * 0.88f).toInt()

            // 采用“窗口高度 = 内容实际高度（受 max 限制）”，把窗口放到屏幕更大范围
            val window = dialog.window ?: return@setOnShowListener
            // WRAP_CONTENT first lets the dialog lay out once before the posted block measures it.
            window.setLayout(targetWidthPx, WindowManager.LayoutParams.WRAP_CONTENT)

            // post runs after the first layout pass, when the positive button's parent (the button
            // panel) exists and can be measured.
            view.post {
                val widthSpec = View.MeasureSpec.makeMeasureSpec(targetWidthPx, View.MeasureSpec.EXACTLY)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                (dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.parent as? View)?.also { buttonPanel ->
                    buttonPanel.measure(widthSpec, heightSpec)
                }

                // With no button panel, 72dp is assumed; at density 3 that is 216 px.
                val buttonPanelHeight = (dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.parent as? View)
                    ?.measuredHeight ?: (72f * dm.density).toInt()

                view.measure(widthSpec, heightSpec)
                val contentHeightPx = view.measuredHeight
                // Example at density 3: content 1500 + buttons 216 + 12 buffer = 1728 desired. On
                // an 1800 px screen the cap is 1584, so the final height is 1584 and the body must
                // scroll.
                val desiredWindowHeightPx = contentHeightPx + buttonPanelHeight + (4f * dm.density).toInt()

                val finalWindowHeightPx = desiredWindowHeightPx.coerceAtMost(maxHeightPx)
                window.setLayout(targetWidthPx, finalWindowHeightPx)

                // 如果最终窗口高度仍小于最大需求高度，说明仍需要滚动正文；只放大滚动区域
                if (finalWindowHeightPx < desiredWindowHeightPx - 2) {
                    val scrollView = view.findViewById<ScrollView>(R.id.consent_scroll)
                    val titleView = view.findViewById<View>(R.id.consent_title)
                    titleView.measure(widthSpec, heightSpec)
                    val titleHeightPx = titleView.measuredHeight

                    val lp = scrollView.layoutParams as ViewGroup.MarginLayoutParams
                    val paddingVerticalPx = view.paddingTop + view.paddingBottom
                    val reserveBufferPx = (4f * dm.density).toInt()

                    // The scroll area gets whatever remains of the window after the buttons,
                    // title, its top margin, the root padding and a 4dp buffer.
                    val heightAvailableForScrollPx =
                        finalWindowHeightPx -
                            buttonPanelHeight -
                            titleHeightPx -
                            lp.topMargin -
                            paddingVerticalPx -
                            reserveBufferPx

                    // A floor of 120dp keeps the body readable even if the subtractions leave
                    // little or go negative.
                    lp.height = heightAvailableForScrollPx.coerceAtLeast((120f * dm.density).toInt())
                    scrollView.layoutParams = lp
                    view.requestLayout()
                }
            }

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                dialog.dismiss()
                onAgreed()
            }
            // The consent dialog stays open here. The retention callbacks dismiss it only once the
            // user makes a final choice.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                showRetention(activity, onAgreed = {
                    dialog.dismiss()
                    onAgreed()
                }, onExit = {
                    dialog.dismiss()
                    onExit()
                })
            }
        }
        dialog.show()
    }

    /**
     * The review button dismisses only this dialog, which returns the user to the consent dialog
     * underneath. The exit button runs onExit, which the caller wraps so that it also dismisses
     * the consent dialog.
     */
    private fun showRetention(activity: Activity, onAgreed: () -> Unit, onExit: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.consent_retention_title)
            .setMessage(R.string.consent_retention_body)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_retention_btn_review) { d, _ -> d.dismiss() }
            .setNegativeButton(R.string.consent_retention_btn_exit) { d, _ ->
                d.dismiss()
                onExit()
            }
            .show()
    }

    /**
     * Builds the body from plain text interleaved with three link spans, then bolds the closing
     * sentence.
     */
    private fun buildBody(activity: Activity): CharSequence {
        val sb = SpannableStringBuilder()
        sb.append("欢迎使用「句刻」。在使用前，请您仔细阅读并充分理解")
        appendClickableLink(sb, activity, "《用户协议》", USER_AGREEMENT_DEEPLINK)
        sb.append("与")
        appendClickableLink(sb, activity, "《隐私政策》", PRIVACY_POLICY_DEEPLINK)
        sb.append("，以及")
        appendClickableLink(sb, activity, "《未成年人个人信息保护说明》", MINOR_PRIVACY_DEEPLINK)
        sb.append("。我们会在必要范围内处理信息，用于登录、学习同步与安全保障。\n")
        sb.append("如您为未成年人（特别是未满14周岁儿童），请在监护人陪同下阅读相关规则，并在取得监护人同意后使用本服务。\n")
        sb.append("权限说明：")
        sb.append("\n")
        sb.append("• 麦克风：跟读、配音、语音练习；\n")
        sb.append("• 相机：拍照识别等场景；\n")
        sb.append("• 存储/媒体读取：导入音视频与图片。\n")
        sb.append("第三方 SDK 可能涉及设备标识（如 Android ID）、应用软件列表、WLAN/MAC 等网络信息，以及设备传感器列表（主要为广告反作弊与部分广告形态所需），详见《隐私政策》。\n")
        // start is taken before the append, so the bold span covers exactly the final sentence.
        val start = sb.length
        sb.append("您可拒绝并退出；点击「同意并继续」即表示您已阅读并同意上述内容。")
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * The span offsets s and e bracket exactly the appended text, so both the click span and the
     * color span cover only the link. setPackage limits the intent to this app's own handlers.
     * runCatching swallows the exception thrown if no activity handles the deep link.
     */
    private fun appendClickableLink(sb: SpannableStringBuilder, activity: Activity, text: String, deepLinkUri: String) {
        val s = sb.length
        sb.append(text)
        val e = sb.length
        sb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                runCatching {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUri))
                    i.setPackage(activity.packageName)
                    activity.startActivity(i)
                }
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(0xFF2563EB.toInt()), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
