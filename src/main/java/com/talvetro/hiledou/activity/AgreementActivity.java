/*
 * Shows a static agreement screen: a header with a back button and title above body text parsed
 * from an HTML-formatted string resource.
 */
package com.talvetro.hiledou.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.widgets.Header;

public class AgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);
        Header header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        header.setTitle(getString(R.string.agreement_title));
        TextView tv = (TextView) findViewById(R.id.agreement_content);
        // Html.fromHtml turns the markup in the resource into styled text; setting the raw string
        // would show the tags literally.
        tv.setText(Html.fromHtml(getString(R.string.agreement_content)));
    }
}
