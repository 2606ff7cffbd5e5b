/*
 * Handles the Quick Settings tile: a tap opens MainActivity with extra_from_quick_settings set to
 * true and collapses the shade. The tile is set inactive when it is added and active when it is
 * removed. getQsTile can return null, so both callbacks return early in that case.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanrinex.longshot.MainActivity;

public class QuickSettingsService extends TileService {
    @Override
    public void onTileAdded() {
        if (getQsTile() == null) {
            return;
        }
        getQsTile().setState(Tile.STATE_INACTIVE);
        getQsTile().updateTile();

    }

    @Override
    public void onTileRemoved() {
        if (getQsTile() == null) {
            return;
        }
        getQsTile().setState(Tile.STATE_ACTIVE);
        getQsTile().updateTile();
    }

    @Override
    public void onClick() {
        // NEW_TASK is required because the activity is started from a service context; CLEAR_TOP
        // removes any activities above an existing MainActivity.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("extra_from_quick_settings", true)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

}
