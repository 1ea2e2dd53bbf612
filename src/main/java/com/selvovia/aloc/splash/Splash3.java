/*
 * Shows a tips dialog and, once the user closes it, spins the image once, then replaces itself
 * with Welcome. The dialog, the image and the animation are final locals, so the anonymous
 * listeners can reach them. The two dialog listeners both start the same animation, and the
 * animation's end listener moves on to Welcome.
 */
package com.selvovia.aloc.splash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;

import io.fabric.sdk.android.Fabric;

public class Splash3 extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash3);
        final ImageView iv = (ImageView) findViewById(R.id.imageView);
        final Animation an = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate2);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.custom_dialog);
        Resources res = getResources();
        builder.setTitle(res.getString(R.string.game_tips));
        // The dialog is shown before its views are looked up, because an AlertDialog builds its
        // content when show() first creates it; looked up earlier, tvMessage and dialogBtnContinue
        // would be null.
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        // The tips string is parsed as HTML, so any markup in it is rendered as formatting and not
        // shown as raw tags.
        tvMessage.setText(Html.fromHtml(res.getString(R.string.game_tips_text)));
        Button dialogBtnContinue = (Button) dialog.findViewById(R.id.btnContinue);
        dialogBtnContinue.setText(res.getString(R.string.game_tips_btn));
        dialogBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so this path has to start the
                // animation itself; each way of closing starts it once.
                dialog.dismiss();
                // The rotation starts once the user closes the tips dialog, by this button or
                // by Back or a tap outside (below).
                iv.startAnimation(an);
            }});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                iv.startAnimation(an);
            }});

        // The listener is attached after show() but before the animation can run, since the
        // animation starts only when the dialog closes.
        an.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Finishing first takes this splash off the back stack, so
                                        // Back from Welcome does not return to it; startActivity
                                        // still works on a finishing activity.
                                        finish();
                                        Intent intent = new Intent(Splash3.this, Welcome.class);
                                        startActivity(intent);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

    }

}
