/*
 * Activity that shows the activity_necon_regist_hcn_remocon layout. When the stored preference
 * under key "2" equals "1", it looks up the RemoconSearchDialog fragment held in the
 * emptycontainer view. Nothing else is done with that fragment or with the searcher field.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconSearchDialog;
import com.teltevex.necon.remocon.RemoconSearcher;

public class NeconRegist_hcnRemocon extends AbstractActivity {

    // HCN REMOCON
    private RemoconSearcher mIRCodeDownloader;
    private NeconRegist_hcnRemocon self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;
        setContentView(R.layout.activity_necon_regist_hcn_remocon);
        MainActivity ma = new MainActivity();
        if (app().prefs().get("2").equals(("1"))) {

            RemoconSearchDialog tvUsageChangeDialog =
                    (RemoconSearchDialog) getSupportFragmentManager().findFragmentById(R.id.emptycontainer);
        }
    }
}
