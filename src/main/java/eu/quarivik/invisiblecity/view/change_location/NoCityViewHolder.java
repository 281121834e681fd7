/*
 * Empty-state row for the change-location list. It stretches to fill the screen height left after
 * three 56dp bars and the status bar. It also shows a formatted message whose embedded link opens
 * a mail draft with a prefilled subject and body. The height is set in a posted task after
 * construction, while the message and its link are built right away.
 */
package eu.quarivik.invisiblecity.view.change_location;

import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.Utils;

import eu.quarivik.invisiblecity.R;

public class NoCityViewHolder extends RecyclerView.ViewHolder {

    protected LinearLayout containerLayout;
    protected TextView messageText;

    protected NoCityViewHolder(View itemView) {
        super(itemView);
        containerLayout = (LinearLayout) itemView.findViewById(R.id.viewholder_changelocation_nocity_container);
        // The resize runs in a posted task after the constructor returns, on a later pass of the
        // main thread rather than during inflation.
        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutParams containerParams = (RecyclerView.LayoutParams) containerLayout.getLayoutParams();
                // Screen height minus three 56dp heights and the status bar. For example, a 1920
                // px screen at density 3 with a 72 px status bar gives 1920 − 3×168 − 72 = 1344
                // px.
                containerParams.height = ScreenUtils.getScreenHeight() - ConvertUtils.dp2px(56) - ConvertUtils.dp2px(56) - ConvertUtils.dp2px(56) - getStatusBarHeight();
                containerLayout.setLayoutParams(containerParams);
            }
        });
        messageText = (TextView) itemView.findViewById(R.id.viewholder_changelocation_nocity_text);
        // Query part appended to the mailto address, carrying the subject and body from string
        // resources.
        String email = "?subject="+itemView.getContext().getString(R.string.empty_cities_email_subject)+"&body="+itemView.getContext().getString(R.string.empty_cities_email_body_android);
        // From API 24 the flag-taking fromHtml overload is used; older releases only have the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 24) {
            messageText.setText(Html.fromHtml(itemView.getContext().getString(R.string.empty_no_city_format, "<a href=\"mailto:feedback@app.example"+email+"\">"+itemView.getContext().getString(R.string.empty_no_city_link)+"</a>"), Html.FROM_HTML_MODE_LEGACY));
        }else{
            messageText.setText(Html.fromHtml(itemView.getContext().getString(R.string.empty_no_city_format, "<a href=\"mailto:feedback@app.example"+email+"\">"+itemView.getContext().getString(R.string.empty_no_city_link)+"</a>")));
        }
        // Without a LinkMovementMethod the anchor in the HTML would render but not react to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks the platform dimension up by name. getIdentifier returns 0 when it is missing, and
        // the height then counts as 0.
        int resourceId = Utils.getApp().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Utils.getApp().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
