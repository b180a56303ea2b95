/*
 * Edits a text passed in through the title and content extras and returns it as the content extra
 * with RESULT_OK. The counter shows how many units of LIMIT remain and is refreshed after each
 * edit. Confirming text over the limit shows a toast and keeps the screen open.
 */
package qsbk.app.ye.ui.user;

import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import qsbk.app.ye.R;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.TextLengthFilter;
import qsbk.app.ye.util.ToastUtil;

public class EditDescActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Measured by currentLength, not by plain character count.
     */
    private static final int LIMIT = 500;

    private String title;
    private String content;

    private TextView btnConfirm;
    private EditText etContent;
    private TextView tvCount;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_desc;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
        }

        setTitle(title);
        setUp();

        btnConfirm = (TextView) findViewById(R.id.tv_action);
        etContent = (EditText) findViewById(R.id.et_content);
        tvCount = (TextView) findViewById(R.id.tv_count);
    }

    @Override
    protected void initData() {
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.btn_ok);
        btnConfirm.setOnClickListener(this);

        etContent.setText(content);
        // A null content extra leaves the field empty, so the cursor goes to position 0.
        Selection.setSelection(etContent.getEditableText(), getContent().length());
        String content = getContent();
        // Shows the units remaining, which go negative once the text passes the limit; for
        // example, 480 units gives 20/500 and 520 gives -20/500.
        tvCount.setText(LIMIT - currentLength(content) + "/" + LIMIT);

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = getContent();
                tvCount.setText(LIMIT - currentLength(content) + "/" + LIMIT);
            }
        });
    }

    private int currentLength(String content) {
        // Whatever TextLengthFilter.getChineseCount returns is added to the plain length; for 3
        // characters and a count of 2 this gives 5.
        return content.length() + TextLengthFilter.getChineseCount(content);
    }

    private String getContent() {
        return etContent.getText().toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_action: {
                String content = getContent();
                // Empty text is always accepted and returned, so the description can be cleared.
                if (!TextUtils.isEmpty(content) && currentLength(content) > LIMIT) {
                    ToastUtil.Short("字数过长，限制" + LIMIT + "，当前" + currentLength(content));
                } else {
                    Intent data = new Intent();
                    data.putExtra("content", content);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }
}
