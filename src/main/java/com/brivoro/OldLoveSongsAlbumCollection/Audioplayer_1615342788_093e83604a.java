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
 * Its listeners are the top-level classes $16 to $19, so it must keep fewer than 16 anonymous
 * classes of its own.
 */
public class Audioplayer_1615342788_093e83604a extends Activity {

	static final String PLAYLIST_FILE = "Audioplayer_1615342788_093e83604a.playlist";

	private static final String PLAYLIST_ID = "Audioplayer_1615342788_093e83604a";
	private static final String PLAYLIST_NAME = "Old Love Songs";

	private static final String EXTRA_PREFIX = "com.brivoro.OldLoveSongsAlbumCollection.PlaylistManager.extra.";

	private static final int DIALOG_TRACK = 2;
	private static final int DIALOG_TRACK_INFO = 3;

	String lastUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	boolean trackReady;

	MediaPlayer player;

	private TextView titleView;
	private TextView artistView;
	private TextView albumView;
	private TextView yearView;
	private ProgressDialog trackInfoDialog;
	private final TitleAdapter adapter = new TitleAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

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

			titleView = (TextView)findViewById(R.id.track_title);
			artistView = (TextView)findViewById(R.id.track_artist);
			albumView = (TextView)findViewById(R.id.track_album);
			yearView = (TextView)findViewById(R.id.track_year);

			final RecyclerView playlistView = (RecyclerView)findViewById(R.id.playlist);
			playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
			playlistView.setAdapter(adapter);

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

			stopReleasePlayer();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

			super.onDestroy();
	}

	/**
	 * No playlist was saved yet: the shipped tracks are added to an empty playlist, which the
	 * manager saves so that the next start loads it.
	 */
	private void expandShippedPlaylist() {

			Audioplayer_1615342788_093e83604a_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander(PLAYLIST_ID, PLAYLIST_NAME).build());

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
	 * Fetches the info of the tapped track; $16 hands it to handleTrackInfo.
	 */
	void playTrack(final Playlist playlist, final int position) {

			final AudioItem item = new AudioItem(playlist.files[position], playlist.titles[position],
				playlist.descriptions[position], playlist.trackTypes[position]);

			showDialog(DIALOG_TRACK_INFO);
			lastUrl = item.file;
			new TrackInfoTask(new Audioplayer_1615342788_093e83604a$16(this, item)).execute(lastUrl);
	}

	void handleTrackInfo(final AudioItem item, final TrackInfo info) {

			// Dialog 3 is closed for sure, and dialog 2 is made again with the new description.
			trackInfoDialog.dismiss();
			removeDialog(DIALOG_TRACK);
			if (info == null) {
				new Audioplayer_1615342788_093e83604a$19(this).run();
			}
			else if (info.details == null) {
				new Audioplayer_1615342788_093e83604a$18(this, item).run();
			}
			else {
				new Audioplayer_1615342788_093e83604a$17(this, item).onTrackDetails(info.details);
			}
	}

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

				final int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					playTrack(adapter.playlist, position);
				}
		}
	}
}
