/*
 * Builds a menu dialog in code: a black vertical panel with a title and four tappable text items,
 * each calling one AlexTool routine with the dialog's context. Tapping an item does not close the
 * dialog, and the caller only has to show it.
 */
package hack;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

class HackDialog extends Dialog {

    /**
     * Screen density turns dp into pixels: 20dp is 40px at density 2.0.
     */
    private final float density;
    private LinearLayout container;

    @SuppressLint("ResourceType")
    public HackDialog (@NonNull Context context) {
        super(context);

        density = context.getResources().getDisplayMetrics().density;

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置居中
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(attributes);

        // 透明背景
        this.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getResources()));

        container = new LinearLayout(context);
        int padding = (int) (density * 20);
        container.setPadding(padding, padding, padding, padding);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.BLACK);
        container.setGravity(Gravity.CENTER);

        this.setContentView(container);


        // Views appear in the order they are added, so the title comes first.
        addTitle("请选择Hack功能");

        addItem("1，[天马]生成配置", new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlexTool.createPegasusConfig(getContext());
            }
        });

        addItem("2，[天马]解压根目录zip文件", new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlexTool.unZipPegasusFrontendFiles(getContext());
            }
        });

        addItem("2，[RetroArch]导出所有核心", new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlexTool.exportLocalCores(getContext());
            }
        });

        addItem("3，[RetroArch]加载本地核心", new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlexTool.installSdcardCores(getContext());
            }
        });
    }

    /**
     * A 24sp title with 20dp of bottom padding that sets it apart from the items.
     */
    private void addTitle (String title) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textView.setText(title);
        textView.setPadding(0, 0, 0, (int) (density * 20));

        container.addView(textView);
    }

    /**
     * The whole 20sp TextView is the tap target; items have no padding of their own.
     */
    private void addItem (String title, View.OnClickListener onClickListener) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(title);
        textView.setOnClickListener(onClickListener);

        container.addView(textView);
    }

}
