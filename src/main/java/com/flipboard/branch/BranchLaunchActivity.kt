/*
 * Once created, starts the Branch session through its view model and finishes itself when the
 * session result arrives.
 */
package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels

class BranchLaunchActivity : BranchBaseActivity() {
    
    private val viewModel: BranchViewModel by viewModels()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        viewModel.setupBranch(this) {
            finish()
        }
    }
}
