/*
 * Shows a text page whose header title and body come from the launching intent's "title" and
 * "privacy" extras; the header's listener closes the page.
 */
package com.renrevia.cloudsynergy.login

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView

class PrivacyStatementActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_statement)
        findViewById<HeadView>(R.id.head_view).setListener {
            finish()
        }
        // A missing extra gives null from getStringExtra, and that null is passed on.
        findViewById<HeadView>(R.id.head_view).setCentreString(intent.getStringExtra("title"))
        findViewById<TextView>(R.id.explain).let {
            it.text = intent.getStringExtra("privacy")
        }
    }
}
