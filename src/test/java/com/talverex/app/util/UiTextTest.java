package com.talverex.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UiTextTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void chineseKeyGivesEnglishUnderEnglishAndItselfUnderChinese() {
        Locale.setDefault(Locale.US);
        assertEquals("Allowed", UiText.text("已允许"));
        assertEquals("File saved: a.txt", UiText.format("已保存文件：%s", "a.txt"));
        assertEquals("未知键", UiText.text("未知键"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh", UiText.language());
        assertEquals("已允许", UiText.text("已允许"));
        assertEquals("已保存文件：a.txt", UiText.format("已保存文件：%s", "a.txt"));
    }

    @Test
    public void untranslatedLanguageFallsBackToEnglish() {
        Locale.setDefault(Locale.forLanguageTag("zh-TW"));
        assertEquals("zh-Hant", UiText.language());
        assertEquals("Allowed", UiText.text("已允许"));
        assertEquals("Cancel", UiText.choose("取消", "Cancel"));
    }

    @Test
    public void storedMessageRendersInCurrentLanguage() {
        Locale.setDefault(Locale.US);
        assertEquals("Extracting the bundled environment… 42%", UiStateText.render("正在解压内置环境… 42%"));
        assertEquals("Roll back to the previous runtime", UiStateText.render("DSHA_ROLLBACK_RUNTIME_V1"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("第 5 秒已就绪", UiStateText.render("Ready at 5 s"));
        assertEquals("正在准备…", UiStateText.render("Preparing…"));
        assertEquals("free text", UiStateText.render("free text"));
    }

    @Test
    public void messageFormatReadsArgumentsInTheirOwnOrder() {
        UiMessageFormat source = new UiMessageFormat("%2$s 中的 %1$d 项");
        assertEquals(2, source.argumentCount());
        assertEquals("3 in box", source.reformat("box 中的 3 项", new UiMessageFormat("%1$d in %2$s")));
        assertEquals(null, source.reformat("box 中的 x 项", new UiMessageFormat("%1$d in %2$s")));
    }
}
