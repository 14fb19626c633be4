package com.talverex.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * English catalogue: the Simplified-Chinese key as written in the code, then its English text.
 * Keys with placeholders also make up FORMATS, which every language lists in the same order.
 */
final class UiMessages_en {
    static final Map<String, String> VALUES;
    static final List<String> FORMAT_KEYS;
    static final String[] FORMATS;

    static {
        Map<String, String> m = new LinkedHashMap<>();
        // core
        m.put("配置已重置，对话及原生凭据保留。重置前配置原件：\n%s", "Configuration reset; conversations and native credentials are kept. Original configuration before the reset:\n%s");
        m.put("等待 Web 停止被中断", "Waiting for Web to stop was interrupted");
        m.put("插件事务日志有记录无法读取（%s），恢复已停止，原件未改动。可在维护页选择「隔离无法读取的插件日志」，把这些记录原样移入隔离区后再恢复。", "Some plugin transaction log records cannot be read (%s). Recovery stopped and the originals are unchanged. On the maintenance page, choose \"Quarantine unreadable plugin logs\" to move these records into quarantine as they are, then recover again.");
        m.put("无法确定使用哪个数据目录（%s），恢复已停止，两份数据都未改动。请在「数据与备份」中选择要使用的数据目录后再恢复。", "Cannot tell which data folder to use (%s). Recovery stopped and both copies are unchanged. Choose the data folder to use in \"Data and backup\", then recover again.");
        m.put("维护记录无法读取（%s / %s），恢复已停止，原件未改动。这类记录可能处于半完成状态，不提供自动隔离；请导出诊断并联系支持。", "The maintenance record cannot be read (%s / %s). Recovery stopped and the originals are unchanged. Such records may be half-finished, so they are not quarantined automatically; export diagnostics and contact support.");
        m.put("保存后的反馈日志校验失败", "The saved feedback log failed verification");
        m.put("分享反馈日志", "Share feedback log");
        m.put("无法写入所选位置", "Cannot write to the chosen location");
        // startup recovery templates
        m.put("%s 进程退出，退出码 %s（鉴权前）", "%s process exited with code %s (before sign-in)");
        m.put("%s 进程退出，退出码 %s（鉴权后）", "%s process exited with code %s (after sign-in)");
        m.put("服务连续三次健康检查未响应", "The service did not answer three health checks in a row");
        m.put("API Key 暂时无法读取，请解锁设备后重试。原凭据已保留。", "The API key cannot be read right now. Unlock the device and try again. The original credential is kept.");
        m.put("保存 API Key 的设备密钥已失效，请重新输入。原记录未自动删除。", "The device key protecting the API key is no longer valid. Enter the key again. The original record was not deleted.");
        m.put("当前设备无法读取已保存的 API Key，请重试或重新输入。原记录已保留。", "This device cannot read the saved API key. Try again or enter it again. The original record is kept.");
        // island labels
        m.put("当前状态", "Current status");
        m.put("行为", "Behavior");
        m.put("上岛顺序", "Island order");
        m.put("同级先开始的优先 · 结束后保留 8 秒", "Earlier tasks of the same level go first · kept 8 s after finishing");
        m.put("回到桌面后（示意）", "After returning to the home screen (preview)");
        m.put("任务状态上岛", "Task status on the island");
        m.put("多个任务同时运行时，只显示优先级最高的一个", "When several tasks run at once, only the highest-priority one is shown");
        m.put("用系统计时器显示耗时", "Show elapsed time with the system timer");
        m.put("支持的设备", "Supported devices");
        // deploy stages
        m.put("正在准备…", "Preparing…");
        m.put("正在停止 Web，等待运行队列完成…", "Stopping Web and waiting for the run queue to finish…");
        m.put("准备解压", "Preparing extraction");
        m.put("解压 Ubuntu 与 Node", "Extracting Ubuntu and Node");
        m.put("解压 dsh 与内置依赖", "Extracting dsh and bundled dependencies");
        m.put("安装 Python 与 pnpm", "Installing Python and pnpm");
        m.put("准备应用工具", "Preparing app tools");
        m.put("安装离线 curl、git 与证书", "Installing offline curl, git and certificates");
        m.put("解压与离线安装完成", "Extraction and offline installation complete");
        m.put("正在解压新版 dsh（保留现有 Ubuntu 与个人目录）…", "Extracting the new dsh (keeping the existing Ubuntu and personal folders)…");
        m.put("正在准备新版内置插件和界面适配…", "Preparing the new built-in plugins and UI adapters…");
        m.put("新版运行时准备完成，正在保留并切换受管文件…", "New runtime ready; retaining and switching managed files…");
        m.put("正在解压内置环境… %s", "Extracting the bundled environment… %s");
        // deploy: stage texts a task records
        m.put("核对完整安装文件…", "Checking complete installation files…");
        m.put("确认安装文件并提交…", "Confirming and publishing installation files…");
        m.put("安装文件已提交", "Installation files published");
        m.put("检查启动配置…", "Checking startup configuration…");
        m.put("正在核验原生模块…", "Checking native modules…");
        m.put("正在由 Android 保护应用数据与个人目录；不执行旧环境…", "Android is protecting application data and personal folders without executing the old environment…");
        m.put("正在恢复本机数据并逐文件校验…", "Restoring local data and verifying every file…");
        // ui/AgentTasksActivity, BrowserOriginRestore, DeterminateProgress, FileTransfers, FullPermissionControls
        m.put("查看与停止任务", "View and stop tasks");
        m.put("恢复结果：写入 %d，冲突 %d，未知 %d。候选与原数据已保留，请重新进入对话页读取。", "Restore result: %d written, %d conflicts, %d unknown. Candidates and original data are kept; reopen the conversation page to load them.");
        m.put("取消", "Cancel");
        m.put("失败", "Failed");
        m.put("已取消", "Cancelled");
        m.put("已完成", "Done");
        m.put("已保存文件：%s", "File saved: %s");
        // ui/GitHubLoginFragment
        m.put("Git 协议", "Git protocol");
        m.put("GitHub 授权", "GitHub authorization");
        m.put("GitHub 状态", "GitHub status");
        m.put("GitHub 登录", "GitHub sign-in");
        m.put("Token 失效", "Token expired");
        m.put("不是普通文件", "Not a regular file");
        m.put("作用域", "Scopes");
        m.put("其他主机", "Other hosts");
        m.put("凭据", "Credential");
        m.put("删除本机登录记录；不影响 GitHub 授权", "Deletes the sign-in record on this device; GitHub authorization is not affected");
        m.put("刷新", "Refresh");
        m.put("受管 GitHub CLI", "Managed GitHub CLI");
        m.put("可用", "Available");
        m.put("在线校验", "Online check");
        m.put("在终端核对", "Check in terminal");
        m.put("在终端核对作用域", "Check scopes in terminal");
        m.put("大小与固定输入不符", "Size does not match the fixed input");
        m.put("将从本机 hosts.yml 删除账号 %s 的登录。只影响本机，不会撤销 GitHub 上的授权；如需撤销，请到 GitHub 设置中操作。", "The sign-in of account %s will be removed from hosts.yml on this device. This only affects this device and does not revoke the authorization on GitHub; to revoke it, use the GitHub settings.");
        m.put("已保存（内容不显示）", "Saved (content hidden)");
        m.put("已保存（账号未知）", "Saved (account unknown)");
        m.put("已登录", "Signed in");
        m.put("已退出 GitHub 登录（仅本机）", "Signed out of GitHub (this device only)");
        m.put("当前账号", "Current account");
        m.put("打开终端", "Open terminal");
        m.put("无法打开终端页面", "Cannot open the terminal page");
        m.put("无法校验", "Cannot verify");
        m.put("无法读取", "Cannot read");
        m.put("无法读取登录记录", "Cannot read the sign-in record");
        m.put("未保存", "Not saved");
        m.put("未写入", "Not written");
        m.put("未取得", "Not obtained");
        m.put("未登录", "Not signed in");
        m.put("未记录", "Not recorded");
        m.put("来源", "Source");
        m.put("查看登录状态与权限范围", "View sign-in status and scopes");
        m.put("校验中…", "Verifying…");
        m.put("校验超时", "Verification timed out");
        m.put("正在读取…", "Reading…");
        m.put("版本", "Version");
        m.put("状态", "Status");
        m.put("环境未就绪，请先安装", "The environment is not ready; install it first");
        m.put("登录", "Sign in");
        m.put("登录 GitHub", "Sign in to GitHub");
        m.put("登录凭据存于容器，网页与插件可能读取", "The sign-in credential is stored in the container; web pages and plugins may read it");
        m.put("登录记录不是普通文件", "The sign-in record is not a regular file");
        m.put("登录记录结构无法识别", "The sign-in record has an unknown structure");
        m.put("登录记录超过大小上限", "The sign-in record exceeds the size limit");
        m.put("管理 GitHub CLI 登录", "Manage GitHub CLI sign-in");
        m.put("缺失", "Missing");
        m.put("缺失时会在首次运行自动补齐", "If missing, it is added automatically on first run");
        m.put("网络不可用", "Network unavailable");
        m.put("证书校验失败", "Certificate verification failed");
        m.put("账号", "Account");
        m.put("路径", "Path");
        m.put("跳过", "Skipped");
        m.put("跳过：受管 gh 不可用", "Skipped: managed gh unavailable");
        m.put("跳过：运行环境未就绪", "Skipped: runtime environment not ready");
        m.put("运行环境未就绪", "Runtime environment not ready");
        m.put("退出", "Sign out");
        m.put("退出 GitHub 登录？", "Sign out of GitHub?");
        m.put("退出失败", "Sign-out failed");
        m.put("退出失败：%s", "Sign-out failed: %s");
        m.put("退出登录", "Sign out");
        m.put("重新授权", "Authorize again");
        m.put("重新授权 GitHub", "Authorize GitHub again");
        // ui/GroupedList, InfoHint, InfoSurface
        m.put("已展开", "Expanded");
        m.put("已收起", "Collapsed");
        m.put("说明", "Info");
        m.put("关闭", "Close");
        m.put("知道了", "Got it");
        // ui/IslandFragment
        m.put("%d 个", "%d");
        m.put("Android 16 及以上的原生系统、小米澎湃 OS 3.0.300+/4、ColorOS 16、OriginOS 6，以及后续跟进同一接口的厂商。", "Stock Android 16 and later, Xiaomi HyperOS 3.0.300+/4, ColorOS 16, OriginOS 6, and vendors that later adopt the same interface.");
        m.put("DSHA 任务", "DSHA task");
        m.put("任务状态上岛已关闭，只显示普通通知。", "Task status on the island is off; only regular notifications are shown.");
        m.put("任务阶段显示在状态栏胶囊", "The task phase is shown in the status bar capsule");
        m.put("你已点停止，先显示结果", "You tapped stop; the result is shown first");
        m.put("其他运行中", "Other running");
        m.put("去打开", "Turn on");
        m.put("另有 %d 个任务只显示普通通知", "%d more tasks show only regular notifications");
        m.put("回桌面后显示任务胶囊", "Task capsule shown after returning home");
        m.put("在岛上", "On the island");
        m.put("实时活动已关闭", "Live updates are off");
        m.put("小米超级岛的大岛样式需要向小米申请白名单；DSHA 不依赖它，未申请时使用系统生成的胶囊。", "The large island style of Xiaomi's Super Island requires an allowlist from Xiaomi; DSHA does not rely on it and uses the system-generated capsule without one.");
        m.put("已允许", "Allowed");
        m.put("当前系统不支持", "Not supported by this system");
        m.put("打开系统实时活动设置", "Open system live update settings");
        m.put("执行工具", "Running tools");
        m.put("无法打开系统实时活动设置", "Cannot open system live update settings");
        m.put("旧版接口", "Legacy interface");
        m.put("是否显示胶囊由系统决定。", "The system decides whether the capsule is shown.");
        m.put("暂无运行任务", "No running tasks");
        m.put("更老的系统和鸿蒙只显示普通通知，这是系统能力差异，不是开关失效。", "Older systems and HarmonyOS show only regular notifications; this is a system limitation, not a broken switch.");
        m.put("未获系统允许，仅显示通知", "Not allowed by the system; notifications only");
        m.put("正在停止", "Stopping");
        m.put("生成回复", "Generating reply");
        m.put("等你确认", "Waiting for you");
        m.put("系统支持，开关状态查不到", "Supported by the system; switch state unavailable");
        m.put("系统未允许实时活动，只显示普通通知。", "The system does not allow live updates; only regular notifications are shown.");
        m.put("系统未提供查询接口，仍会尝试显示", "The system offers no query interface; DSHA still tries to show it");
        m.put("系统设置", "System settings");
        m.put("胶囊带工具名", "Capsule shows the tool name");
        m.put("通知显示已用时间，由系统计秒", "The notification shows the elapsed time, counted by the system");
        m.put("通知显示开始时间", "The notification shows the start time");
        m.put("需先开启任务状态上岛", "Turn on task status on the island first");
        m.put("需要 Android 16 及以上", "Requires Android 16 or later");
        m.put("需要你回答，排最前", "Needs your answer; shown first");
        m.put("，", ", ");
        // ui/NetworkHealthSheet, OnboardingActivity, Permission*
        m.put("DSHA 诊断", "DSHA diagnostics");
        m.put("复制失败，可尝试导出报告", "Copy failed; try exporting the report");
        m.put("正在检查…", "Checking…");
        m.put("待修复", "Needs repair");
        m.put("部署中", "Deploying");
        m.put("部署失败", "Deployment failed");
        m.put("打开设置失败：%s", "Could not open settings: %s");
        m.put("无法打开电池优化设置", "Cannot open battery optimization settings");
        m.put("无法打开管理器：%s", "Cannot open the manager: %s");
        m.put("设备通道验证", "Device channel check");
        m.put("检查连接", "Check connection");
        m.put("ADB 已关闭", "ADB is off");
        m.put("su：%s\nroot 通道已响应 · 设备命令仍受策略保护", "su: %s\nRoot channel responded · device commands are still protected by policy");
        m.put("允许 Root Shell", "Allow root shell");
        m.put("尚未配对", "Not paired yet");
        m.put("授权 Shizuku", "Authorize Shizuku");
        m.put("未找到 su，请检查 root 授权", "su not found; check root authorization");
        m.put("正在重连无线调试…%s", "Reconnecting wireless debugging…%s");
        m.put("配对已失效，请重新配对。", "Pairing has expired; pair again.");
        m.put("验证 Shizuku 连接", "Verify Shizuku connection");
        // ui/RuntimeMaintenanceStarter
        m.put("会停止 Web 和终端任务，再更新 dsh 和内置插件，个人目录、会话和配置保持原位。验证失败回切原运行时。", "Web and terminal tasks will stop, then dsh and the built-in plugins are updated; personal folders, sessions and configuration stay in place. If verification fails, the previous runtime is restored.");
        m.put("保护个人数据并重建？", "Protect personal data and rebuild?");
        m.put("保护数据并重建", "Protect data and rebuild");
        m.put("先停止 Web，再回切旧环境，保留所有安全副本。", "Web stops first, then the previous environment is restored; all safety copies are kept.");
        m.put("另有 %s 条", "%s more");
        m.put("将停止 Web 和终端，只备份对话、附件、配置、插件与个人项目，不打包 Ubuntu / Node 系统。数据保护失败不切换环境，重建失败保留原环境。", "Web and terminal will stop. Only conversations, attachments, configuration, plugins and personal projects are backed up; the Ubuntu / Node system is not packed. If data protection fails the environment is not switched, and if the rebuild fails the original environment is kept.");
        m.put("恢复中断维护", "Recover interrupted maintenance");
        m.put("恢复原环境？", "Restore the previous environment?");
        m.put("更新运行时", "Update runtime");
        m.put("更新运行时？", "Update runtime?");
        m.put("回切原运行时", "Roll back to the previous runtime");
        m.put("检测到 %s 条无法读取的插件事务日志，恢复中断维护会因此一直失败。将把下列记录原样移入 plugin-install-quarantine 隔离区并留下清单，不删除、不重放；会话与配置不受影响，相关插件之后可能需要重新安装。", "Found %s unreadable plugin transaction logs, which make recovering the interrupted maintenance fail every time. The records below will be moved as they are into the plugin-install-quarantine area with a manifest, neither deleted nor replayed; sessions and configuration are not affected, and the plugins concerned may need to be reinstalled later.");
        m.put("继续", "Continue");
        m.put("隔离并保留原件", "Quarantine and keep originals");
        m.put("隔离无法读取的插件日志？", "Quarantine unreadable plugin logs?");
        m.put("隔离未能开始：已有任务正在进行。", "Quarantine could not start: another task is running.");
        // ui/Saf, ScreenOperation, Skills, TechNote, TerminalOutputDialog
        m.put("没有可用的文件选择器", "No file picker is available");
        m.put("保存", "Save");
        m.put("已配置 %s 个应用 ›", "%s apps configured ›");
        m.put("授权保存失败，请重试", "Could not save the authorization; try again");
        m.put("设置", "Settings");
        m.put("另有 %s 个格式不符", "%s more with an invalid format");
        m.put("导入 SKILL.md，让 DSH 按需读取可复用的任务说明。\n\n这里管理用户全局技能，无需 Root。导入仅复制 SKILL.md，正文中的命令不会自动执行；引用的脚本和资料需用文件入口另行放入同一技能目录。\n\n存放位置：%s", "Import SKILL.md files so DSH can read reusable task instructions when needed.\n\nThis manages the user's global skills and needs no root. Importing only copies SKILL.md; commands in its text are not run automatically. Scripts and materials it refers to must be placed in the same skill folder separately through the files entry.\n\nLocation: %s");
        m.put("已复制", "Copied");
        m.put("已导入技能：%s\n%s\nDSH 会在后续请求中发现此技能；若目录尚未刷新，可重启 Web。", "Skill imported: %s\n%s\nDSH will find this skill in later requests; if the list has not refreshed yet, restart Web.");
        m.put("技术说明", "Technical note");
        m.put("无法打开保存位置选择器，请启用系统文件应用后重试", "Cannot open the save location picker; enable the system Files app and try again");
        // ui/ThemeActivity
        m.put("Web 界面跟随", "Web UI follows");
        m.put("不做过渡，立即换成新外观", "No transition; the new look applies at once");
        m.put("主题与外观", "Theme and appearance");
        m.put("从左上角柔和地斜扫到右下角", "A soft diagonal sweep from top left to bottom right");
        m.put("从点按处向外铺开，不回缩", "Spreads out from where you tap, without shrinking back");
        m.put("切换主题会同步内嵌网页", "Switching the theme also updates the embedded web page");
        m.put("切换动画", "Transition animation");
        m.put("同步", "Sync");
        m.put("圆形扩散", "Circular reveal");
        m.put("外观模式", "Appearance mode");
        m.put("对角擦除", "Diagonal wipe");
        m.put("已切换白天模式", "Switched to light mode");
        m.put("已切换黑夜模式", "Switched to dark mode");
        m.put("已跟随系统主题", "Following the system theme");
        m.put("已选择 %s", "%s selected");
        m.put("整屏新旧主题交叉淡化", "The whole screen cross-fades from the old theme to the new one");
        m.put("极光", "Aurora");
        m.put("樱花", "Sakura");
        m.put("浅色", "Light");
        m.put("淡入淡出", "Cross-fade");
        m.put("深色", "Dark");
        m.put("琥珀", "Amber");
        m.put("直接切换", "Instant switch");
        m.put("经典蓝", "Classic blue");
        m.put("赛博", "Cyber");
        m.put("跟随系统", "Follow system");
        m.put("选择应用的明暗外观，切换会立即生效。", "Choose the app's light or dark appearance; changes take effect immediately.");
        m.put("配色", "Color palette");
        m.put("配色只改原生界面，网页只同步明暗", "The palette changes only the native screens; the web page follows light or dark only");
        // ui/WebCrashPanel
        m.put("下载错误日志", "Download error log");
        m.put("加载失败", "Failed to load");
        m.put("启动中", "Starting");
        m.put("在系统浏览器中打开", "Open in system browser");
        m.put("对话地址无效", "Invalid conversation address");
        m.put("已退出", "Exited");
        m.put("暂时无法进入对话", "Cannot open the conversation right now");
        m.put("更多操作", "More actions");
        m.put("系统 WebView 无法启动", "System WebView cannot start");
        m.put("网页内核", "Web engine");
        m.put("请更新系统 WebView 后重试", "Update the system WebView and try again");
        m.put("请返回启动页，重新进入对话。", "Go back to the launch page and open the conversation again.");
        m.put("运行中", "Running");
        // util
        m.put("日志大小限制必须为正数", "The log size limit must be positive");
        m.put("（较早输出已省略，以下为最近日志）\n", "(Earlier output omitted; recent log follows)\n");
        m.put("端口请输入 1–65535 的整数", "Enter a port as a whole number from 1 to 65535");
        m.put("[已略过超长输出]", "[overlong output skipped]");
        m.put("上游模块结构与输入适配补丁不符，原文件保留", "The upstream module structure does not match the input adapter patch; the original file is kept");
        m.put("无效的文本补丁", "Invalid text patch");
        m.put("%s 项 · %s", "%s entries · %s");
        m.put("%s 秒就绪", "Ready in %s s");
        m.put("启动失败：%s 进程退出，退出码 %s", "Startup failed: %s process exited with code %s");
        m.put("启动失败：插件 %s 加载出错", "Startup failed: plugin %s failed to load");
        m.put("启动失败：端口 %s 被占用", "Startup failed: port %s is in use");
        m.put("失败 · %s", "Failed · %s");
        m.put("就绪后中断 · %s", "Interrupted after ready · %s");
        m.put("已用 %s 秒", "%s s elapsed");
        m.put("成功", "Succeeded");
        m.put("环境任务进行中", "Environment task in progress");
        m.put("第 %s 秒取消", "Cancelled at %s s");
        m.put("第 %s 秒后无记录", "No record after %s s");
        m.put("第 %s 秒失败", "Failed at %s s");
        m.put("第 %s 秒已就绪", "Ready at %s s");
        m.put("网页加载失败：%s 初始化出错", "Web page failed to load: %s failed to initialize");
        m.put("进行中", "In progress");
        // ui/PtyTerminalPane
        m.put("无法启动终端：%s", "Cannot start the terminal: %s");
        m.put("已退出（%d）", "exited (%d)");
        m.put("终端输入未送达：%d 字节", "Terminal input not delivered: %d bytes");
        VALUES = Collections.unmodifiableMap(m);
        Pattern slot = Pattern.compile("%(\\d+\\$)?[sd]");
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            // A bare placeholder would match any text, so such entries are left out.
            if (slot.matcher(e.getKey()).find() && !e.getKey().equals(e.getValue())
                    && !slot.matcher(e.getValue()).replaceAll("").isBlank()) keys.add(e.getKey());
        }
        FORMAT_KEYS = Collections.unmodifiableList(keys);
        FORMATS = formats(VALUES);
    }

    private UiMessages_en() {
    }

    /** A language's FORMATS: its own text for each format key, else the English. */
    static String[] formats(Map<String, String> values) {
        String[] out = new String[FORMAT_KEYS.size()];
        for (int i = 0; i < out.length; i++) {
            String key = FORMAT_KEYS.get(i);
            String value = values.get(key);
            out[i] = value != null ? value : VALUES.get(key);
        }
        return out;
    }

    /** Each key mapped to itself (the Chinese catalogue). */
    static Map<String, String> identity() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : VALUES.keySet()) out.put(key, key);
        return Collections.unmodifiableMap(out);
    }
}
