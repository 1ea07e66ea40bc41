/*
 * Plays one local file in ExoPlayer. getStartIntent puts the absolute path and a type string into
 * the intent; onCreate builds a player, attaches it to the layout's PlayerView, loads the path as
 * a file URI, then prepares it and starts playback; onDestroy releases the player this activity
 * owns.
 */
package com.gardanex.ingenium.yourcoaching;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

/** Plays a downloaded file from the device with ExoPlayer. */
public class ActivityExoPlayerLatest extends AppCompatActivity {
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TYPE = "type";
    private SimpleExoPlayer player;

    public static Intent getStartIntent(Context context, String path, String type) {
        Intent intent = new Intent(context, ActivityExoPlayerLatest.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        player = new SimpleExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // The path extra must be present, because new File(null) throws NullPointerException
        // before any playback starts.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(getIntent().getStringExtra(EXTRA_PATH)))));
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy, since each activity instance builds its
        // own player in onCreate.
        player.release();
        super.onDestroy();
    }
}
