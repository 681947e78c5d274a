/*
 * Gates the app's launch behind a consent dialog. On creation it looks for a stored agreement flag
 * in a JSON config file in the app's private files directory, and either forwards straight to
 * PythonActivity or builds the dialog entirely in code. The dialog's two inline links open
 * scrollable dialogs showing the full agreement and policy texts held in the string fields.
 * Agreeing merges the flag into the same config file, then launches PythonActivity and closes this
 * activity. Refusing only closes it, so the dialog returns on the next launch.
 */
package org.example.Privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;
import org.kivy.android.PythonActivity;

public class PrivacyActivity extends Activity {

    /**
     * Resolved against getFilesDir(), so the file sits in a subdirectory of app-private storage.
     * hasUserAgreed and saveUserAgreed both read this same relative path.
     */
    private final String CONFIG_FILENAME = "app/logger_config.json";


    private final String userAgreementText = "欢迎您使用AI点餐员APP！" +
            "AI点餐员是示例软件工作室倾力打造的AI Agent应用软件。" +
            "本软件是基于大语言模型的AI点餐软件，能够通过语音对话为客人点餐，适用于奶茶店，餐馆等场所。请您认真阅读以下使用条款：\n\n" +
            "1.用户在使用本应用时需遵守法律法规，尊重公序良俗。\n\n" +
            "2.用户在注册时需提供真实、准确的个人信息。用户需对其账户的所有活动和行为负责。\n\n" +
            "3.禁止用户在本应用中发布违法、侵犯他人权利或违反本应用规则的内容。\n\n" +
            "4.本应用有权在法律允许的范围内修改、暂停或终止服务，无需事先通知。\n\n" +
            "5.本应用对因不可抗力或第三方原因造成的服务中断或用户数据损失不承担责任。\n\n" +
            "6.用户购买的token用于本软件内使用，一经购买，不可退款，不可用于其他软件。\n\n" +
            "7.用户不得利用应用程序发送垃圾信息或进行任何滥用行为，包括但不限于攻击或滥用系统漏洞。\n\n" +
            "8.禁止反编译、反向工程或破解应用程序中的任何保护机制。\n\n" +
            "9.除非获得本公司书面许可，用户不得复制、分发、出售或共享本应用程序的内容，包括但不限于代码、界面设计和图标。\n\n" +
            "10.任何违反本条款的行为可能导致用户账户被限制功能使用，暂时或永久封禁。\n\n" +
            "11.本条款的最终解释权归应用开发者所有。";

    private final String privacyPolicyText = "AI点餐员APP隐私政策\n\n" +
            "生效日期： [2025.1.22]\n\n" +
            "欢迎您使用AI点餐员APP！AI点餐员app是示例软件工作室倾力打造的ai agent应用软件。本软件是基于大语言模型的AI点餐软件，能够通过语音对话为客人点餐，适用于奶茶店，餐馆等场所。\n" +
            "我们非常重视您的个人信息和隐私保护。通过本《隐私政策》，我们将帮助您了解我们如何收集、使用、存储、共享和保护您的个人信息，以及您所享有的相关权利。\n\n" +
            "1. 信息收集\n" +
            "在您使用AI点餐员APP的过程中，我们可能会收集以下类型的信息：\n" +
            "- 个人信息： 如手机号码、昵称、头像等。\n" +
            "- 设备信息： 包括设备标识符AndroidID、传感器信息等。\n" +
            "- 使用日志： 我们会收集使用过程中生成的日志数据，包括您的操作记录。\n\n" +
            "2. 信息使用\n" +
            "我们收集的个人信息主要用于：\n" +
            "- 提供和维护服务功能。\n" +
            "- 改进用户体验。\n" +
            "- 发送验证码或通知。\n" +
            "- 分析行为以优化性能。\n" +
            "-确保账户安全\n\n" +
            "3. 信息共享\n" +
            "除非法律规定或您授权，我们不会分享您的信息。以下情况例外：\n" +
            "- 法律要求披露信息；\n" +
            "- 保护合法权益防止欺诈。\n\n" +
            "4. 信息保护\n" +
            "我们采用技术手段保护您的个人信息，防止丢失、滥用或泄露。\n\n" +
            "5. 用户权利\n" +
            "您有权访问、更正或删除个人信息。如有需要，请联系我们。\n\n" +
            "6. 信息保存\n" +
            "仅保留实现目的所需时间。注销账户后按法律要求处理信息。\n\n" +
            "7. 未成年人保护\n" +
            "18岁以下请在监护人陪同下使用。若误收集将立即删除。\n\n" +
            "8. 账号注销\n路径：“AI点餐员-我的-设置-账号注销” 可注销账户。\n\n" +
            "9. 政策变更\n如有变更会通知您，继续使用视为同意。\n\n" +
            "10. 联系我们\n" +
            "- 邮箱：[privacy@mail.example]\n" +
            "- 地址：[示例地址]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure to read or parse the config counts as not agreed, so the dialog is shown
        // rather than skipped.
        if (hasUserAgreed()) {
            startActivity(new Intent(this, PythonActivity.class));
            // Removing this activity from the back stack means pressing back in PythonActivity
            // does not return to it.
            finish(); // 不显示当前界面
        } else {
            showUserAgreementDialog();
        }
    }


    /**
     * 显示用户协议与隐私政策对话框
     */
    private void showUserAgreementDialog() {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 60, 60, 30);

        // 提示文本
        TextView tv = new TextView(this);
        tv.setTextSize(16);
        tv.setText(
                "1.为给您提供语音点餐服务，我们可能会请求手机存储、录音和相机权限。\n" +
                        "2.为了信息推送和安全设置，并自动处理横竖屏切换提升用户体验，我们会收集AndroidID和传感器信息。\n" +
                        "3.您可以访问、更正、删除您的个人信息，我们也将提供注销、投诉方式。\n" +
                        "您点击同意，即代表您已阅读并同意我们的《用户协议》和《隐私政策》");
        tv.setLineSpacing(1.4f, 1.4f);
        tv.setPadding(0, 0, 0, 40);

        // 创建可点击字体，并明确指定 SPAN_EXCLUSIVE_EXCLUSIVE
        SpannableString spanString = new SpannableString("点击查看《用户协议》和《隐私政策》");
        // Offsets are character indices into the string above. 点击查看 fills 0–3, so 《用户协议》 spans 4–9
        // and the end index 10 is exclusive. 和 sits at 10, and 《隐私政策》 spans 11–16, ending at 17.
        // Changing the text means recomputing both ranges.
        spanString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showLongTextDialog("用户协议", userAgreementText);
            }
        }, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 明确指定Span标志

        spanString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showLongTextDialog("隐私政策", privacyPolicyText);
            }
        }, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 明确指定Span标志

        TextView tvLinks = new TextView(this);
        tvLinks.setText(spanString);
        // Without LinkMovementMethod the ClickableSpans would still be drawn, but taps would not
        // reach their onClick methods.
        tvLinks.setMovementMethod(LinkMovementMethod.getInstance());
        tvLinks.setHighlightColor(0); // 去除点击高亮背景
        tvLinks.setTextSize(15);
        tvLinks.setPadding(0, 0, 0, 30);

        // 按钮布局（右对齐）
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);

        Button btnReject = new Button(this);
        btnReject.setText("拒绝");
        // Refusing saves nothing, so hasUserAgreed stays false and the dialog appears on every
        // launch until the user agrees.
        btnReject.setOnClickListener(v -> finish());

        Button btnAgree = new Button(this);
        btnAgree.setText("同意");
        btnAgree.setOnClickListener(v -> {
            saveUserAgreed(); // 保存用户同意标志
            // PythonActivity starts even if saving failed, because saveUserAgreed catches its own
            // exceptions; in that case the dialog simply reappears on the next launch.
            startActivity(new Intent(this, PythonActivity.class));
            finish();
        });

        // A 30 by 1 pixel Space keeps a fixed horizontal gap between the two buttons.
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(30, 1);
        buttonLayout.addView(btnReject);
        buttonLayout.addView(new Space(this), spaceParams);
        buttonLayout.addView(btnAgree);

        // 加入view
        layout.addView(tv);
        layout.addView(tvLinks);
        layout.addView(buttonLayout);

        scrollView.addView(layout);

        // 动态构建dialog（不使用res）
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setView(scrollView)
                .setCancelable(false)
                .create();

        // Because the dialog is non-cancelable, back or an outside tap cannot dismiss it, so the
        // only ways out are the two buttons.
        dialog.show();
    }

    /**
     * 显示长文本对话框
     */
    private void showLongTextDialog(String title, String content) {
        ScrollView scrollView = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(content);
        tv.setTextSize(15);
        tv.setLineSpacing(1.5f, 1.5f);
        tv.setPadding(40, 40, 40, 40);
        scrollView.addView(tv);

        // A null listener on the positive button just dismisses this dialog, leaving the consent
        // dialog underneath still open.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton("关闭", null)
                .create()
                .show();
    }

    /**
     * 检查配置文件中的用户是否已同意用户协议
     */
    private boolean hasUserAgreed() {
        try {
            File configFile = new File(getFilesDir(), CONFIG_FILENAME);
            if (!configFile.exists()) {
                return false;
            }

            // Lines are joined without separators. JSON permits line breaks only between tokens,
            // so the joined text parses the same as the file.
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(content.toString());
            boolean agreed = json.optBoolean("UserAgreement_confirmed", false);
            String os = json.optString("UserAgreement_on_os", "");

            // Both keys must match. For example, {"UserAgreement_confirmed": true,
            // "UserAgreement_on_os": "android"} passes because the OS check ignores case. A
            // missing flag, or a missing or different OS string, returns false.
            return agreed && "Android".equalsIgnoreCase(os);

        } catch (Exception e) {
            // Read errors and malformed JSON both land here and count as not agreed.
            return false;
        }
    }

    /**
     * 保存用户已同意用户协议的标志到配置文件
     */
    private void saveUserAgreed() {
        try {
            File configFile = new File(getFilesDir(), CONFIG_FILENAME);
            JSONObject json;

            // Existing content is loaded first so that any other keys in the config survive the
            // rewrite. If the file is absent, a fresh object starts the config. If the existing
            // content is malformed JSON, the constructor throws and nothing is written.
            if (configFile.exists()) {
                // 读取当前config
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                reader.close();
                json = new JSONObject(content.toString());
            } else {
                // 新建空JSON对象
                json = new JSONObject();
            }

            // 写入同意标志
            json.put("UserAgreement_confirmed", true);
            json.put("UserAgreement_on_os", "Android");

            // 再写回文件
            BufferedWriter writer = new BufferedWriter(new FileWriter(configFile, false));
            writer.write(json.toString(4)); // 缩进4空格
            writer.close();

        } catch (Exception e) {
            // 打印异常堆栈
            e.printStackTrace();
        }
    }
}
