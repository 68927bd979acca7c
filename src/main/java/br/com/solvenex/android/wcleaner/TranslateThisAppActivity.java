/*
 * Contact screen that gives its base class a fixed email address to use.
 */
package br.com.solvenex.android.wcleaner;

import unnamed.BaseContactActivity;

public class TranslateThisAppActivity extends BaseContactActivity {

	@Override
	protected String getContactEmail() {
		return "translate@developer.example";
	}

}
