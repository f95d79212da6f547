/*
 * A FAQ list: each question string is paired with the answer string at the same index, stored in a
 * map under "q" and "a", and bound to two text views per row through a SimpleAdapter. A button
 * below the list opens the first tutorial page and closes the FAQ.
 */
package com.bellebex.protect;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TroubleView extends ListActivity {
    
    /**
     * QUESTIONS and ANSWERS are read together by index, so they must keep the same length and
     * order; if QUESTIONS were longer, the loop would read past the end of ANSWERS.
     */
    private static final int[] QUESTIONS = { R.string.faq_q1, R.string.faq_q2, R.string.faq_q3,
            R.string.faq_q4, R.string.faq_q5, R.string.faq_q6 };
    private static final int[] ANSWERS = { R.string.faq_a1, R.string.faq_a2, R.string.faq_a3,
            R.string.faq_a4, R.string.faq_a5, R.string.faq_a6 };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleview);
        
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (int i = 0; i < QUESTIONS.length; i++) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("q", getString(QUESTIONS[i]));
            row.put("a", getString(ANSWERS[i]));
            rows.add(row);
        }
        // The key array and the id array match by position: "q" fills trouble_row_q and "a" fills
        // trouble_row_a.
        setListAdapter(new SimpleAdapter(this, rows, R.layout.trouble_list_row,
                new String[] { "q", "a" }, new int[] { R.id.trouble_row_q, R.id.trouble_row_a }));
        
        findViewById(R.id.troubleview_tutorial).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The tutorial starts without history, and closing the FAQ means Back does not
                // lead back to it.
                startActivity(new Intent(TroubleView.this, Intro.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                finish();
            }
        });
    }
}
