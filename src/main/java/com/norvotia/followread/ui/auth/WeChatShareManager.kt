/*
 * Sends a link card to a single WeChat chat. It uses WeChatAuthManager's AppID check and API
 * setup. It wraps the URL, title, description and an optional thumbnail in a WXWebpageObject
 * message. Unlike login and payment, it waits for no callback and returns at once. Success means
 * only that sendReq accepted the request. The thumbnail is the app icon, drawn onto a 150x150
 * colored square and JPEG-compressed until it is small enough.
 */
package com.norvotia.followread.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream

/**
 * 微信「发送给朋友」图文网页消息（WXWebpageObject）。
 */
object WeChatShareManager {

    /** 缩略图满版底色 */
    private val thumbBackplateColor = Color.parseColor("#2563EB")

    fun shareWebpageToSession(
        context: Context,
        webpageUrl: String,
        title: String,
        description: String,
    ): Result<Unit> {
        if (!WeChatAuthManager.isConfigured) {
            return Result.failure(IllegalStateException("未配置微信 AppID"))
        }
        if (webpageUrl.isBlank()) {
            return Result.failure(IllegalStateException("分享链接为空"))
        }
        val api = WeChatAuthManager.createApi(context)
        if (!api.isWXAppInstalled) {
            return Result.failure(IllegalStateException("未安装微信"))
        }
        val webpage = WXWebpageObject().apply { this.webpageUrl = webpageUrl }
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
            // When building the thumbnail fails it returns null, and the message is sent without
            // thumbData rather than failing.
            buildThumbBytes(context)?.let { thumbData = it }
        }
        val req = SendMessageToWX.Req().apply {
            // The current time in milliseconds makes each transaction string distinct.
            transaction = "webpage_${System.currentTimeMillis()}"
            message = msg
            scene = SendMessageToWX.Req.WXSceneSession
        }
        return if (api.sendReq(req)) Result.success(Unit) else Result.failure(IllegalStateException("唤起微信分享失败"))
    }

    /** Drawable → Bitmap（优先用 BitmapDrawable 的 bitmap） */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Returns the drawable's own bitmap, not a copy, so callers must not recycle it;
        // buildThumbBytes tracks this with ownsSrc.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Intrinsic size is -1 for drawables without one, and createBitmap rejects sizes below 1.
        val w = drawable.intrinsicWidth.coerceAtLeast(1)
        val h = drawable.intrinsicHeight.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }

    /**
     * Any Exception in loading, drawing or compressing yields null.
     */
    private fun buildThumbBytes(context: Context): ByteArray? = try {
        // 直接取当前应用图标
        val drawable = context.applicationInfo.loadIcon(context.packageManager)
        val srcBitmap = drawableToBitmap(drawable)

        val size = 150
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // JPEG has no alpha, so transparent parts of the icon show this backplate color.
        canvas.drawColor(thumbBackplateColor)
        // Stretched to exactly 150x150; the aspect ratio is not kept.
        val scaled = Bitmap.createScaledBitmap(srcBitmap, size, size, true)
        canvas.drawBitmap(scaled, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // True only when drawableToBitmap drew a new bitmap rather than handing back the
        // drawable's own.
        val ownsSrc = srcBitmap !== (drawable as? BitmapDrawable)?.bitmap
        // createScaledBitmap can return its source when the size already matches, so the source is
        // freed only if it differs from scaled.
        if (scaled != srcBitmap && ownsSrc && !srcBitmap.isRecycled) srcBitmap.recycle()
        if (scaled != bmp && (scaled != srcBitmap || ownsSrc) && !scaled.isRecycled) scaled.recycle()
        val out = ByteArrayOutputStream()
        var quality = 88
        do {
            out.reset()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // Qualities tried are 88, 80, 72, 64, 56, 48 and 40; after 40 the value drops to 32
            // and the loop ends. The result can therefore still exceed 30,000 bytes.
            quality -= 8
        } while (out.size() > 30_000 && quality > 36)
        // The compressed bytes are already held in out, so the canvas bitmap can be freed.
        if (!bmp.isRecycled) bmp.recycle()
        out.toByteArray()
    } catch (e: Exception) {
        null
    }
}
