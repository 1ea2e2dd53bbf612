/*
 * Shows the brag_rite layout and waits for its one button; a tap closes this screen and opens
 * BragActivity in its place.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvovia.aloc.R;

public class BragRite extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brag_rite);

        Button btnEnterBragRite = (Button) findViewById(R.id.btnEnterBargRite);

        btnEnterBragRite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish comes first so this screen leaves the back stack; startActivity still
                // works after it.
                finish();
                Intent intent = new Intent(BragRite.this, BragActivity.class);
                startActivity(intent);
            }
        });


    }
}
