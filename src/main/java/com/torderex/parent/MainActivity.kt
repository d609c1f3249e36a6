package com.torderex.parent

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.torderex.parent.ui.ParentRoot
import com.torderex.parent.ui.ParentTheme

/** The parent's one screen; request notifications open it too. */
class MainActivity : ComponentActivity() {
    private val viewModel: ParentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Child requests arrive as notifications, which Android 13 and later show only when allowed.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { ParentTheme { ParentRoot(viewModel) } }
    }
}
