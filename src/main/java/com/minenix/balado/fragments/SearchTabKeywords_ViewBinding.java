/*
 * Binds SearchTabKeywords' views and its "all" label from the inflated layout, and clears the view
 * fields when unbound. Each view is looked up by id and checked against its field type, so a
 * missing view or wrong type fails during bind rather than later. The label is read once from the
 * context's resources.
 */
package com.minenix.balado.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class SearchTabKeywords_ViewBinding implements Unbinder {
  private SearchTabKeywords target;

  public SearchTabKeywords_ViewBinding(SearchTabKeywords target, View source) {
    this.target = target;

    target.keywordsEditText = Utils.findRequiredViewAsType(source, R.id.edit_text_keywords, "field 'keywordsEditText'", EditText.class);
    target.languagesProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_languages_tab_keywords, "field 'languagesProgressBar'", ProgressBar.class);
    target.languagesSpinner = Utils.findRequiredViewAsType(source, R.id.spinner_languages, "field 'languagesSpinner'", Spinner.class);
    target.searchKeywordButtonProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_search_keywords, "field 'searchKeywordButtonProgressBar'", ProgressBar.class);
    target.searchKeywordButton = Utils.findRequiredViewAsType(source, R.id.button_search_keywords, "field 'searchKeywordButton'", Button.class);
    Context context = source.getContext();
    target.allLanguagesString = context.getResources().getString(R.string.chk_all);
  }

  @Override
  public void unbind() {
    SearchTabKeywords target = this.target;
    // Only the first unbind works; a second call throws because the target has already been
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared, so allLanguagesString keeps its value after unbind.
    target.keywordsEditText = null;
    target.languagesProgressBar = null;
    target.languagesSpinner = null;
    target.searchKeywordButtonProgressBar = null;
    target.searchKeywordButton = null;
  }
}
