/*
 * Shows the terms, privacy, conditions and license texts as one HTML text with clickable links,
 * and counts taps on an image, with the tenth tap calling removeAds.
 */
package net.welnevel.simpleclusterdiary;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainInfoActivity extends AppCompatActivity {

    private int mClicks = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maininfolayout);

        // The four strings are joined in this order and parsed as HTML; LinkMovementMethod makes
        // the links in them clickable.
        String content =  getString(R.string.TOS) + getString(R.string.privacy) + getString(R.string.TAC) + getString(R.string.licenses);
        TextView mHTMLText = findViewById(R.id.infoText);
        mHTMLText.setMovementMethod(LinkMovementMethod.getInstance());

        // From Android N on, the fromHtml overload that takes flags is used; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mHTMLText.setText(Html.fromHtml(content, 71));
        } else {
            mHTMLText.setText(Html.fromHtml(content));
        }
    }

    public void onImageClick(View view) {
        mClicks++;
        // The check is for equality, so only the tenth tap acts; later taps only raise the count.
        if (mClicks == 10) {
            Toast.makeText(getBaseContext(),"Found me", Toast.LENGTH_SHORT).show();
            //Ten clicks on the image remove the ads.
            SettingsManager s = new SettingsManager(getBaseContext());
            s.removeAds();
        }
    }
}
