/*
 * A screen for reordering the user's remotes by dragging rows. onCreate sets up the action bar and
 * a DragSortController whose drag handle is each row's text. It then loads the remote names from
 * remoconManager into an ArrayAdapter. Each drop reorders the adapter's rows and reports the same
 * from/to positions to updateRemoconOrder, so the stored order is saved per move. Both menu
 * actions simply close the screen.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class RemoconOrderChangeActivity extends AbstractActivity {

    private DragSortListView mDslv;
    private DragSortController mController;

    private RemoconOrderChangeActivity self;

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remocon_order_change);

        // Action Bar Set Title
        getActionBar().setTitle(getString(R.string.change_order));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_remote_on);

        self = this;

        mDslv = (DragSortListView) findViewById(R.id.remocon_order_change_list);
        mController = new DragSortController(mDslv);
        mController.setDragHandleId(R.id.remocon_order_list_item_text);
        // ON_DRAG starts the float view when the user drags on the handle, which is the text view
        // set just above.
        mController.setDragInitMode(DragSortController.ON_DRAG);

        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop on its own position changes nothing, so neither the adapter nor the
                // manager is touched.
                if (from != to) {
                    ArrayList<String> items = new ArrayList<String>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        items.add(adapter.getItem(i));
                    }
                    // to is applied after the removal. With [A, B, C], from 0 to 2 removes A to
                    // give [B, C], then inserts it at 2 to give [B, C, A].
                    String item = items.remove(from);
                    MLog.d(from + " -> " + to, item);
                    // The row is moved by position, so duplicate names still move row from.
                    items.add(to, item);
                    // The adapter is cleared and refilled from the rebuilt copy, which redraws the
                    // list in its new order.
                    adapter.clear();
                    adapter.addAll(items);
                    // The manager gets the raw positions, not the item name, so it has to use the
                    // same remove-then-insert meaning of from and to.
                    app().remoconManager().updateRemoconOrder(mUID, mSID, from, to);
                }
            }
        });

        // The listener above only reads adapter when a drop happens, so it is safe that the
        // adapter is assigned here, after the listener.
        ArrayList<String> remoconList = app().remoconManager().getRemoconList(mUID, mSID);
        adapter =
                new ArrayAdapter<String>(
                        self,
                        com.teltevex.necon.R.layout.remocon_order_change_item,
                        com.teltevex.necon.R.id.remocon_order_list_item_text,
                        remoconList);
        mDslv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remocon_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        // Neither branch saves anything, because each drop has already been passed to the manager.
        // Closing is all that remains.
        if (menuItem == android.R.id.home) {
            finish();
        } else if (menuItem == R.id.menu_remocon_order_complete) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
