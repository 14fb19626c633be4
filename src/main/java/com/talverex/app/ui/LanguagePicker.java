/*
 * Shows a dialog of language tiles in a scroll view: a follow-system tile first, then one tile per
 * supported language, in rows of 2, 3 or 4 equal-width tiles. Tapping a tile other than the
 * applied choice dismisses the dialog and only then posts LanguageController.select on the main
 * looper. Tapping the applied choice just closes the dialog.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.talverex.app.util.SystemLanguage;
import com.talverex.app.util.UiLanguagePreference;
import com.talverex.app.util.UiText;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

final class LanguagePicker {
  private LanguagePicker() {}
  /** Show the language choice dialog. Applies the selection when the dialog is closed. */
  static void show(Context c, String current){
    float density=c.getResources().getDisplayMetrics().density;
    // dp rounds dp values to pixels, so 20 at density 2.75 gives 55. hostLanguage is the resolved
    // system language, shown under the follow-system tile.
    IntUnaryOperator dp=v->Math.round(v*density);boolean appliedFollowsSystem=UiLanguagePreference.followsSystem(current);String hostLanguage=UiLanguagePreference.resolveLanguage(SystemLanguage.tag());
    String ui=UiText.language();LinearLayout panel=new LinearLayout(c);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(dp.applyAsInt(20),dp.applyAsInt(4),dp.applyAsInt(20),dp.applyAsInt(4));
    // A changed choice is applied only after the dialog has been dismissed.
    AlertDialog[]ref=new AlertDialog[1];Consumer<String>commit=tag->{AlertDialog d=ref[0];if(d==null){return;}boolean selected=!UiLanguagePreference.followsSystem(tag)?(appliedFollowsSystem?false:tag.equals(current)):appliedFollowsSystem;if(!selected){d.setOnDismissListener(x->new Handler(Looper.getMainLooper()).post(()->LanguageController.select(c,tag)));}d.dismiss();};
    // The column count uses width divided by font scale. A 411dp screen at scale 1.3 gives about
    // 316, so 2 columns. Below 4 columns, gaps and tile heights shrink.
    int count=UiLanguagePreference.LANGUAGES.size()+1;Configuration conf=c.getResources().getConfiguration();float avail=conf.screenWidthDp/Math.max(1f,conf.fontScale);int cols=avail>=600f?4:(avail>=360f?3:2);boolean tight=cols<4;LinearLayout grid=null;
    for(int i=0;i<count;i++){int col=i%cols;if(col==0){grid=new LinearLayout(c);grid.setOrientation(LinearLayout.HORIZONTAL);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);if(i>0){rp.topMargin=dp.applyAsInt(tight?6:8);}panel.addView(grid,rp);}View choice;
      // The subtitle is blanked when it matches the autonym, so the same name never appears twice.
      if(i==0){choice=tile(c,dp,tight,UiText.choose("跟随系统","Follow system"),UiLanguagePreference.nativeName(hostLanguage),appliedFollowsSystem);choice.setOnClickListener(v->commit.accept("system"));}else{String tag=UiLanguagePreference.LANGUAGES.get(i-1);String autonym=UiLanguagePreference.nativeName(tag);String localized=localizedName(tag,ui);if(localized.equalsIgnoreCase(autonym)){localized="";}boolean active=(!appliedFollowsSystem&&tag.equals(current));choice=tile(c,dp,tight,autonym,localized,active);choice.setOnClickListener(v->commit.accept(tag));}choice.setTag(i==0?"system":UiLanguagePreference.LANGUAGES.get(i-1));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f);if(col>0){p.setMarginStart(dp.applyAsInt(tight?6:8));}grid.addView(choice,p);}
    // Spacers fill out the last row so its tiles keep the width of full rows. For example, 10
    // tiles in 3 columns leaves 1 tile in the last row, so 2 spacers are added.
    int used=count%cols;if(grid!=null&&used>0){for(int i=used;i<cols;i++){View spacer=new View(c);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f);p.setMarginStart(dp.applyAsInt(tight?6:8));grid.addView(spacer,p);}}ScrollView scroll=new ScrollView(c);scroll.setScrollbarFadingEnabled(false);scroll.setVerticalFadingEdgeEnabled(true);scroll.setFadingEdgeLength(dp.applyAsInt(24));scroll.addView(panel);
    ref[0]=new DshaDialogBuilder(c).setTitle(UiText.choose("界面语言 / Interface language","Interface language")).setView(scroll)
        .setNegativeButton(UiText.choose("取消","Cancel"),null).show();}
  /**
   * Both zh tags become zh-Hans before the Locale lookup. An empty string comes back for a Chinese
   * name under a Chinese UI, for a name equal to the tag and for any runtime failure. Otherwise
   * the first letter is upper-cased in the UI locale.
   */
  private static String localizedName(String tag,String ui){boolean chineseUi="zh".equals(ui)||"zh-Hant".equals(ui);boolean chineseTag="zh".equals(tag)||"zh-Hant".equals(tag);if(chineseUi&&chineseTag){return"";}try{String languageTag="zh".equals(tag)?"zh-Hans":tag;String displayTag="zh".equals(ui)?"zh-Hans":ui;Locale locale=Locale.forLanguageTag(displayTag);String name=Locale.forLanguageTag(languageTag).getDisplayName(locale);if(name==null||name.isEmpty()||name.equalsIgnoreCase(languageTag)){return"";}return name.substring(0,1).toUpperCase(locale)+name.substring(1);}catch(RuntimeException ignored){return"";}}
  /**
   * When there is no localized name, the subtitle is dropped and the spoken description is the
   * native name alone.
   */
  private static View tile(Context c,IntUnaryOperator dp,boolean tight,String nativeName,String localName,boolean checked){SelectableCard.Model m=new SelectableCard.Model();m.title=UiText.raw(nativeName);m.subtitle=localName.isEmpty()?null:UiText.raw(localName);m.selected=checked;View card=SelectableCard.grid(c,m,null);card.setMinimumHeight(dp.applyAsInt(tight?50:56));card.setContentDescription(UiText.raw(localName.isEmpty()?nativeName:nativeName+", "+localName));return card;}
}
