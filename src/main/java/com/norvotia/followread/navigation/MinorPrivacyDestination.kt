/*
 * Shows the minor privacy notice through a screen that is given both a remote page address and a
 * bundled plain-text copy, plus a back action that pops the navigation stack. The title, address
 * and offline text are all literals in this call, so every change to the notice means editing this
 * file.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.ui.legal.LegalWebOrLocalScreen

/** 未成年人个人信息保护说明：远端页面地址与离线正文。 */
internal class MinorPrivacyDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Both sources are passed together. The offline body is one plain-text string that uses \n
        // for line breaks and starts with an empty line. Its version lines at the top and the
        // last-updated line at the end repeat the same value, so keep them matched when editing.
        LegalWebOrLocalScreen(
            title = "未成年人个人信息保护说明",
            webUrl = "https://app-legal.example/app/minor-privacy-policy",
            offlineBodyText = "\n版本号：2026-04-29\n更新日期：2026-04-29\n生效日期：2026-04-29\n\n欢迎您和监护人阅读《未成年人个人信息保护说明》（以下简称“本说明”）。本说明是《隐私政策》的补充条款，适用于未成年人（特别是未满14周岁儿童）使用「句刻」服务的场景。本说明中的「我们」指个人信息处理者 示例应用运营方。\n\n一、适用范围\n\n1. 若您未满18周岁，请在监护人指导下阅读并使用本服务。\n2. 若您未满14周岁，请由监护人阅读并同意本说明及《隐私政策》后，再使用本服务。\n\n二、我们处理未成年人信息的原则\n\n1. 最小必要：仅在实现登录、学习、安全保障等必要目的范围内处理信息。\n2. 明确告知：通过弹窗、协议页面等方式向您和监护人说明处理规则。\n3. 安全保护：采取加密传输、访问控制、最小权限等技术与管理措施。\n\n三、可能处理的信息类型\n\n1. 账号信息：手机号、微信登录标识（OpenID/UnionID）、昵称、头像。\n2. 学习数据：导入素材对应的音频/字幕文件、学习进度、断句结果等。\n3. 设备与日志：设备型号、系统版本、应用版本、网络日志与异常信息；在您同意后，第三方 SDK 为实现广告、登录或崩溃分析，可能处理 **Android ID、OAID、应用软件列表（部分）、WLAN/MAC 相关信息、传感器列表（部分）** 等，详见《隐私政策》第一节第 4 条及「第三方 SDK 清单」。\n4. 语音练习：在您主动触发语音识别功能时，当次录音会用于转写与反馈。\n\n四、未成年人信息的使用目的\n\n1. 提供账号登录与学习功能；\n2. 保证学习记录同步与服务稳定；\n3. 进行故障排查、安全风控与合规审计；\n4. 履行法律法规规定的义务。\n\n五、监护人权利\n\n监护人可通过应用内反馈渠道联系我们，申请行使以下权利：\n1. 查询、复制、补充、更正未成年人个人信息；\n2. 删除未成年人个人信息；\n3. 撤回授权同意；\n4. 注销账号。\n\n六、第三方共享与委托处理\n\n我们仅在实现功能所必需范围内与第三方服务商共享或委托处理信息（如登录认证、语音识别、云存储、崩溃分析等）。相关规则详见《隐私政策》“第三方 SDK 清单”。\n\n七、联系我们\n\n如您或监护人对本说明有疑问，或需要行使相关权利，请通过应用内“设置-问题与意见反馈”等渠道联系我们，我们会尽快处理。\n\n最后更新日期：2026-04-29\n",
            onBack = MinorPrivacyBackAction(navController),
        )
    }
}
