/*
 * Shows a spinner with an optional message in a black horizontal bar, on a transparent, centered
 * window that the user cannot dismiss. An empty or null message hides the text, so the spinner
 * shows alone. setText can change the message while the dialog is showing, from the thread that
 * owns the views.
 */
package hack;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

class LoadingDialog extends Dialog {

    /**
     * Assigned in init, so setText and setTextSize work on any instance after construction.
     */
    private TextView textView;
    private final float density;

    public LoadingDialog (@NonNull Context context) {
        super(context);

        density = context.getResources().getDisplayMetrics().density;
        init(context, "");
    }

    public LoadingDialog (@NonNull Context context, String text) {
        super(context);

        density = context.getResources().getDisplayMetrics().density;
        init(context, text);
    }

    @SuppressLint("ResourceType")
    private void init (Context context, String text) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置居中
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        getWindow().setAttributes(attributes);

        // 透明背景
        getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources()));

        // Back presses and outside touches are ignored, so the owner must call dismiss when the
        // work ends.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        LinearLayout container = new LinearLayout(context);
        int padding = (int) (density * 20);
        container.setPadding(padding, padding, padding, padding);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.BLACK);
        container.setGravity(Gravity.CENTER);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        ProgressBar progressBar = new ProgressBar(context);

        container.addView(progressBar);
        container.addView(textView);
        // The params exist only after addView, which gives the child LinearLayout params; they are
        // changed in place to set a 20dp gap after the spinner.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.setMargins((int) (density * 20), 0, 0, 0);

        setContentView(container);

        // TextUtils.isEmpty treats null and "" alike, so both hide the text view.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Follows the same empty rule as construction, so an empty message collapses the text and
     * leaves only the spinner.
     */
    public void setText (String msg) {
        if (TextUtils.isEmpty(msg)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(msg);
        }
    }

    public void setTextSize (int sp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

}
