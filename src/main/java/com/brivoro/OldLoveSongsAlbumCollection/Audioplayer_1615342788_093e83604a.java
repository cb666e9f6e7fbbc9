/*
 * Shows a playlist and plays a tapped track. onCreate registers a local receiver for the playlist
 * manager's broadcasts and starts loading PLAYLIST_FILE. On PLAYLIST_NOT_LOADED the receiver
 * starts an expansion of the shipped resource arrays. On the other two actions it shows the
 * manager's current playlist. A tap builds an AudioItem, shows a progress dialog and runs
 * TrackInfoTask, whose listener passes the result to handleTrackInfo. That method picks one of
 * three handlers, which fill the shared track fields, lastUrl and player that setupUI, startPlayer
 * and onCreateDialog read.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player screen: lists the playlist its PlaylistManager loads (or, on the first start, the
 * shipped one it has expanded and saved), and plays a tapped track after fetching its ID3v1 info.
 */
public class Audioplayer_1615342788_093e83604a extends Activity {

	/**
	 * The same name is used for the load and for the save after expanding, so a later start loads
	 * what the first start saved.
	 */
	static final String PLAYLIST_FILE = "Audioplayer_1615342788_093e83604a.playlist";

	private static final String PLAYLIST_ID = "Audioplayer_1615342788_093e83604a";
	private static final String PLAYLIST_NAME = "Old Love Songs";

	/**
	 * Each extra of the EXPAND intent is this prefix followed by a field name.
	 */
	private static final String EXTRA_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.PlaylistManager.extra.";

	/**
	 * Ids for showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_TRACK = 2;
	private static final int DIALOG_TRACK_INFO = 3;

	/**
	 * The source that startPlayer hands to the player. playTrack sets it, and
	 * TrackInfoListener.onStatus can replace it before playback starts.
	 */
	String lastUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	/**
	 * Read by onCreateDialog when it builds DIALOG_TRACK, so it must be set before that dialog is
	 * shown.
	 */
	String trackDescription;
	boolean trackReady;

	/**
	 * Null when no player exists; stopReleasePlayer sets it back to null.
	 */
	MediaPlayer player;

	private TextView titleView;
	private TextView artistView;
	private TextView albumView;
	private TextView yearView;
	/**
	 * Assigned only when onCreateDialog builds DIALOG_TRACK_INFO. handleTrackInfo dismisses it,
	 * which relies on playTrack having shown that dialog first.
	 */
	private ProgressDialog trackInfoDialog;
	private final TitleAdapter adapter = new TitleAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

				// The filter admits three actions. Only PLAYLIST_NOT_LOADED leads to expansion;
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED both refresh the list.
				final String prefix = Audioplayer_1615342788_093e83604a_PlaylistManager.getPreferencesName();
				if ((prefix + ".broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
					expandShippedPlaylist();
				}
				else {
					adapter.setPlaylist(Audioplayer_1615342788_093e83604a_PlaylistManager.getCurrentPlaylist());
				}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.audioplayer);

			titleView = findViewById(R.id.track_title);
			artistView = findViewById(R.id.track_artist);
			albumView = findViewById(R.id.track_album);
			yearView = findViewById(R.id.track_year);

			final RecyclerView playlistView = findViewById(R.id.playlist);
			playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
			playlistView.setAdapter(adapter);

			// Registered before the load service is started, so the load's broadcast has a
			// receiver.
			final String prefix = Audioplayer_1615342788_093e83604a_PlaylistManager.getPreferencesName();
			final IntentFilter filter = new IntentFilter();
			filter.addAction(prefix + ".broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + ".broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

			startService(Audioplayer_1615342788_093e83604a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {

			// The player is stopped and released here, so playback does not outlive the screen.
			stopReleasePlayer();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

			super.onDestroy();
	}

	/**
	 * No playlist was saved yet: the shipped tracks are added to an empty playlist, which the
	 * manager saves so that the next start loads it.
	 */
	private void expandShippedPlaylist() {

			// The empty playlist, built from only an id and a name, becomes current before the
			// EXPAND service starts.
			Audioplayer_1615342788_093e83604a_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander(PLAYLIST_ID, PLAYLIST_NAME).build());

			// An explicit intent: the action name comes from the manager's prefix, and the
			// component is the manager class.
			final Intent intent = new Intent(Audioplayer_1615342788_093e83604a_PlaylistManager.getPreferencesName() + ".action.EXPAND",
				null, this, Audioplayer_1615342788_093e83604a_PlaylistManager.class);
			intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
			intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
			intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
			intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
			intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
			intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
			startService(intent);
	}

	/**
	 * Fetches the info of the tapped track; TrackInfoListener hands it to handleTrackInfo.
	 */
	void playTrack(final Playlist playlist, final int position) {

			// position ranges over titles, as getItemCount shows. files, descriptions and
			// trackTypes must therefore be at least as long as titles.
			final AudioItem item = new AudioItem(playlist.files[position], playlist.titles[position],
				playlist.descriptions[position], playlist.trackTypes[position]);

			// Shown before the task starts, so that trackInfoDialog exists when handleTrackInfo
			// dismisses it.
			showDialog(DIALOG_TRACK_INFO);
			lastUrl = item.file;
			new TrackInfoTask(new TrackInfoListener(this, item)).execute(lastUrl);
	}

	void handleTrackInfo(final AudioItem item, final TrackInfo info) {

			// The track info dialog is closed for sure, and the track dialog is made again with the
			// new description.
			trackInfoDialog.dismiss();
			removeDialog(DIALOG_TRACK);
			// A null info gives a failure toast with no playback. Info without details plays with
			// blank artist, album and year. Info with details fills those fields from the details.
			if (info == null) {
				new TrackInfoFailure(this).run();
			}
			else if (info.details == null) {
				new FallbackPlayer(this, item).run();
			}
			else {
				new TrackDetailsPlayer(this, item).onTrackDetails(info.details);
			}
	}

	/**
	 * Works with no player. It stops only a playing player, always releases, then clears the field
	 * so a second call does nothing.
	 */
	void stopReleasePlayer() {

			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
	}

	/**
	 * Plays lastUrl once it is prepared. A source the player cannot open is told with a toast.
	 */
	void startPlayer() {

			// A new player on each call; both callers release the previous one first. prepareAsync
			// keeps preparation off the UI thread, and onPrepared starts playback.
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(final MediaPlayer mediaPlayer) {

						mediaPlayer.start();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {

						unableToPlay();
						// Returning true marks the error as handled. MediaPlayer then does not go
						// on to call a completion listener.
						return true;
				}
			});
			try {
				player.setDataSource(lastUrl);
				player.prepareAsync();
			} catch (IOException | RuntimeException e) {
				unableToPlay();
			}
	}

	private void unableToPlay() {

			stopReleasePlayer();
			Toast.makeText(this, R.string.unable_to_play_track, Toast.LENGTH_LONG).show();
	}

	void setupUI() {

			titleView.setText(trackTitle);
			artistView.setText(trackArtist);
			albumView.setText(trackAlbum);
			yearView.setText(trackYear);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

			if (id == DIALOG_TRACK_INFO) {
				trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				return trackInfoDialog;
			}
			// The Stop button only releases the player. The dialog stays cached until
			// handleTrackInfo removes it for the next track.
			if (id == DIALOG_TRACK) {
				return new AlertDialog.Builder(this)
					.setMessage(trackDescription)
					.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

								stopReleasePlayer();
						}
					})
					.create();
			}
			return super.onCreateDialog(id);
	}

	/**
	 * Lists the playlist's titles; a tap plays the track.
	 */
	private final class TitleAdapter extends RecyclerView.Adapter<TitleHolder> {

		private Playlist playlist;

		void setPlaylist(final Playlist playlist) {

				this.playlist = playlist;
				notifyDataSetChanged();
		}

		@Override
		public TitleHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

				return new TitleHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false));
		}

		@Override
		public void onBindViewHolder(final TitleHolder holder, final int position) {

				((TextView)holder.itemView).setText(playlist.titles[position]);
		}

		@Override
		public int getItemCount() {

				// Zero until the first broadcast delivers a playlist, and for a playlist with no
				// titles.
				return ((playlist == null) || (playlist.titles == null)) ? 0 : playlist.titles.length;
		}
	}

	private final class TitleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TitleHolder(final View itemView) {

				super(itemView);
				itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View view) {

				// NO_POSITION when the holder is no longer bound, for example during
				// notifyDataSetChanged; such a tap is ignored.
				final int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					// adapter.playlist is the list on screen, so the position indexes the same
					// arrays that were bound.
					playTrack(adapter.playlist, position);
				}
		}
	}

	static final class TrackInfoListener implements TrackInfoTask.Listener {

		final Audioplayer_1615342788_093e83604a outer;
		final AudioItem item;

		TrackInfoListener(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

				this.outer = outer;
				this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {

			outer.handleTrackInfo(item, info);
		}

		@Override
		public final void onStatus(final String sUrl, final int nStatus) {

			// Only statuses -3 and -1 replace lastUrl with the URL the task reports; other
			// statuses leave it unchanged.
			if ((nStatus == -3) || (nStatus == -1)) {
				outer.lastUrl = sUrl;
			}
		}
	}

	static final class TrackDetailsPlayer implements TrackDetailsListener {

		final Audioplayer_1615342788_093e83604a outer;
		final AudioItem item;

		TrackDetailsPlayer(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

				this.outer = outer;
				this.item = item;
		}

		@Override
		public final void onTrackDetails(final TrackDetails track) {

				// Removing rather than only dismissing makes the next playTrack build a fresh
				// progress dialog.
				outer.removeDialog(DIALOG_TRACK_INFO);

				outer.stopReleasePlayer();
				outer.trackTitle = item.title;
				// Null details blank the artist, album and year, so text from an earlier track is
				// not left on screen.
				if (track != null) {
					outer.trackArtist = track.artist;
					outer.trackAlbum = track.album;
					outer.trackYear = track.year;
				}
				else {
					outer.trackArtist = "";
					outer.trackAlbum = "";
					outer.trackYear = "";
				}
				outer.trackComment = "";
				// Set before showDialog(DIALOG_TRACK), because onCreateDialog reads it when
				// building that dialog.
				outer.trackDescription = item.description;

				outer.setupUI();

				outer.trackReady = true;

				// The fields and views are updated first; the player then opens lastUrl, and the
				// Stop dialog appears over the playing track.
				outer.startPlayer();
				outer.showDialog(DIALOG_TRACK);
		}
	}

	static final class FallbackPlayer implements Runnable {

		final Audioplayer_1615342788_093e83604a outer;
		final AudioItem item;

		FallbackPlayer(final Audioplayer_1615342788_093e83604a outer, final AudioItem item) {

				this.outer = outer;
				this.item = item;
		}

		@Override
		public final void run() {

				outer.removeDialog(DIALOG_TRACK_INFO);

				outer.stopReleasePlayer();
				// Here the player is started before the fields are filled. The screen shows only
				// the playlist title, with artist, album and year left blank.
				outer.startPlayer();

				outer.trackTitle = item.title;
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
				outer.trackComment = "";
				outer.trackDescription = item.description;

				outer.setupUI();

				outer.trackReady = true;

				outer.showDialog(DIALOG_TRACK);
		}
	}

	static final class TrackInfoFailure implements Runnable {

		final Audioplayer_1615342788_093e83604a outer;

		TrackInfoFailure(final Audioplayer_1615342788_093e83604a outer) {

				this.outer = outer;
		}

		@Override
		public final void run() {

				// The track info dialog is removed and a long toast reports that the track info could
				// not be fetched. No player is started.
				outer.removeDialog(DIALOG_TRACK_INFO);
				Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
