/*
 * Runs several child activities inside one window through the LocalActivityManager, with idList as
 * a stack of their ids whose last entry is the child on screen. startChildActivity pushes a child
 * and shows its decor view. Back handling and finishFromChild pop the top child and redisplay the
 * one below. Options menus and activity results go to the top child when it is a BaseActivity. The
 * MainActivity singleton is used to refresh the menu and, when only one child remains, to decide
 * whether back finishes the group.
 */
package com.pelsavan.wideovox.ui.activityGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;

import java.util.ArrayList;

public abstract class BaseActivityGroup extends ActivityGroup {
    /** List of id activity run, the last is the current one */
    private ArrayList<String> idList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Starts the child registered under Id, or brings it forward; FLAG_ACTIVITY_CLEAR_TOP is added
     * to the caller's intent object itself. The id is pushed only when a window comes back, so a
     * failed start leaves the stack unchanged. Starting an id already on the stack pushes it a
     * second time.
     */
    public void startChildActivity(String Id, Intent intent) {
        Window window = getLocalActivityManager().startActivity(Id,
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        if (window != null) {
            idList.add(Id);
            setContentView(window.getDecorView());
            // Asks MainActivity to rebuild its options menu now that a different child is on top.
            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }

    /** Get the parent of the current activity */
    public Activity getDirectParent() {
        // With ids [A, B, C] size is 3 and index 1 gives B; a stack of one or zero ids yields
        // null.
        Activity res = null;
        int size = idList.size();

        if (size > 1) {
            String parentId = idList.get(size - 2);
            // Get the activity started with this id
            res = getLocalActivityManager().getActivity(parentId);
        }

        return res;
    }

    /** Back key down is swallowed */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for back on key down consumes it, so the default back handling does not
        // run and the action happens once, on key up.
        boolean res = true;

        // Back pressed event managed by onKeyUp()
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;

        // Back runs onBackPressed here and is still reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
            res = super.onKeyUp(keyCode, event);
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        // With two or more children the top one first gets myOnBackPressed. If that returns false
        // the child is finished, and a child's finish reaches finishFromChild, which pops it. With
        // one child or none, MainActivity.gotoMainTab is tried first and the group finishes only
        // when it returns false.
        int size = idList.size();

        if (size > 1) {
            String currentId = idList.get(size - 1);
            Activity current = getLocalActivityManager().getActivity(currentId);

            Boolean res = false;

            if (current instanceof BaseActivity) {
                res = ((BaseActivity) current).myOnBackPressed();
            }

            if (!res) {
                current.finish();
            }
        } else {
            if (!MainActivity.getInstance().gotoMainTab()) {
                finish();
            }
        }
    }

    /** After calling finish from a child activity, the remaining one is displayed */
    @Override
    public void finishFromChild(Activity child) {
        // Whichever child is passed in, the top of the stack is the one destroyed and removed.
        LocalActivityManager manager = getLocalActivityManager();
        int size = idList.size();

        if (size > 1) {
            // Destroy the last activity
            manager.destroyActivity(idList.get(size - 1), true);
            // Removes index size - 1 and then decrements size. With 3 ids, index 2 is removed and
            // size becomes 2, so size - 1 below is the new top, index 1.
            idList.remove(size-- - 1);

            // Show the previous activity
            String previousId = idList.get(size - 1);
            Activity previous = manager.getActivity(previousId);

            Window newWindow = previous.getWindow();

            // A previous child without a window is started again from its own intent. Otherwise
            // its existing decor view is reattached, the menu refreshed and, for a BaseActivity,
            // onResume invoked directly.
            if (newWindow == null) {
                Intent intent = previous.getIntent();
                Window w = manager.startActivity(previousId, intent);
                setContentView(w.getDecorView());
            } else {
                setContentView(newWindow.getDecorView());
                MainActivity.getInstance().onPrepareOptionsMenu();

                if (previous instanceof BaseActivity) {
                    ((BaseActivity) previous).onResume();
                }
            }
        } else {
            // With one child or none left, the whole group finishes.
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remove the previous options menu items
        menu.clear();
        // Items from the previous child were cleared above. Only a BaseActivity on top can add
        // items; an empty stack or another child type yields false, so no menu is shown.
        boolean res = false;

        if (!idList.isEmpty()) {
            Activity current = getLocalActivityManager().getActivity(
                    idList.get(idList.size() - 1));

            if (current instanceof BaseActivity) {
                res = current.onPrepareOptionsMenu(menu);
            }

        }

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Goes to the top child only when it is a BaseActivity; false reports the item as
        // unhandled.
        boolean res = false;
        if (!idList.isEmpty()) {
            Activity current = getLocalActivityManager().getActivity(
                    idList.get(idList.size() - 1));

            if (current instanceof BaseActivity) {
                res = current.onOptionsItemSelected(item);
            }
        }

        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results delivered to the group go on to the top child when it is a BaseActivity;
        // otherwise, or on an empty stack, they are dropped.
        if (!idList.isEmpty()) {
            Activity current = getLocalActivityManager().getActivity(
                    idList.get(idList.size() - 1));

            if (current instanceof BaseActivity) {
               ((BaseActivity) current).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
