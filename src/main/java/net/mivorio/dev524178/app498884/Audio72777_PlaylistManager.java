/*
 * An IntentService that loads a playlist from a file, adds tracks to the current playlist from
 * string-array resources, or saves it, handling one request at a time on a worker thread in
 * onHandleIntent. Each step records a status in a volatile field and copies it into private
 * SharedPreferences under "STATUS", so the static queries can read it from any context without a
 * service instance. Results go out as local broadcasts, and a loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE requests then read. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which raises flags that the worker thread checks.
 */
package net.mivorio.dev524178.app498884;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// main purpose of this class is to load or expand a playlist in the background
public class Audio72777_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance; it is replaced only after a successful load
   * or expansion, and SAVE and EXPAND requests act on whatever it holds.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent creates it on the worker thread; loading and saving both reuse this one field.
   */
  private volatile Playlist.FileLoader fileHandler;
  private volatile Playlist.PlaylistExpander expander; 
  /**
   * Set to true only by a CANCEL intent and never reset here, so once set, each later load or
   * expansion in this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the stored status; broadcastError and the not-loaded broadcast send its
   * current name, so setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate; every broadcast method depends on onCreate having run first.
   */
  private LocalBroadcastManager broadcaster; 
  
  public Audio72777_PlaylistManager() {
    super("Audio72777_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge >
   * 0, whereas an intent without this extra gets the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent loadIntent = new Intent("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.LOAD", null, context, Audio72777_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * The action and broadcast names used in this class all begin with this prefix.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.";
  }

  /**
   * Returns null when the read is cancelled or fails, the file is stale, missing, or unreadable.
   * Only the stale, not-found and IO paths set a status, so a cancelled or failed read leaves the
   * LOADING status set by the caller. The current time is taken before the read, so the read's own
   * duration is not counted in the age.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    fileHandler = new Playlist.FileLoader();
    if (fileHandler != null) {
      try {
        long now = System.currentTimeMillis();
        fileHandler.read(this, filename);
        if (fileHandler.isCancelled() || fileHandler.isFailed()) {
          return playlist;
        }
        long age = now - fileHandler.timestampMillis;
        // Example: maxAge 86400000 with a file stamped two days before now gives age 172800000,
        // which is over the limit, so STALE; a timestamp in the future gives a negative age and is
        // also treated as stale.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = fileHandler.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist here, before onHandleIntent stores it in
        // currentPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);        
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status so callers need only a context; a missing key yields UNKNOWN, and
   * valueOf throws IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);    
  }
  
  /**
   * A null filename or playlist id is left out of the intent rather than added as an empty extra.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);    
  }
  
  /**
   * commit writes synchronously, so the new status is stored before the caller goes on to
   * broadcast.
   */
  private void putStatus(String key, PlaylistStatus playlistStatus ) {
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }    
    
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Rejects a null or empty filename or a null playlist with ERROR_SAVING. SAVING is set before
   * the write so that onDestroy leaves the loader running while it writes.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    fileHandler = new Playlist.FileLoader(playlist);
    if (fileHandler != null) {
      try {
        fileHandler.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Keeps the field and the stored copy in step; every status change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the stored status, not the field, so they work from any component without a
   * reference to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    // gets called before onHandleIntent(Intent) and onStartCommand(Intent, int, int)
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader doing a save is not cancelled on destroy, so a write is allowed to finish; the
    // expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      // ensure that our loader is cancelled when this service is destroyed
      if (fileHandler != null && (fileHandler.isStarted() || fileHandler.isRunning())) {
        fileHandler.state = Playlist.FileLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();    
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // called for each intent, sequentially, on worker thread at some point after onCreate()
    if (intent == null)
      return;
    
    // Actions are matched by full string; an unknown action falls through every branch and does
    // nothing.
    final String action = intent.getAction();
    if ("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME");
      // Without the extra, the default max age is one day.
      long maxAge = intent.getLongExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
      // The non-short-circuit & still evaluates "".equals(filename), which is false for null
      // without throwing, so a null filename reaches the error branch.
      if (filename != null & !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked after the load and wins over a playlist that did load; the
        // expander is checked too in case it was cancelled earlier.
        if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // Note: playlist will be null when playlist is stale or playlist doesn't exist or error loading
          if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);            
              // The static field is set before sending so receivers that call getCurrentPlaylist
              // see the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
            // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            // when the loader was cancelled or failed without setting one.
            notLoadedIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else {
        // file name not provided
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if ("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist from an earlier load, so LOAD must have succeeded before
      // EXPAND is sent.
      Playlist playlist = currentPlaylist;
      Playlist expandedPlaylist = null;
      String playlistId = null;
      if (playlist != null) {
        playlistId = playlist.id;
        // The four resource ids default to 0 when absent; the caller is expected to supply real
        // string-array ids.
        int numberedFilesResId = intent.getIntExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILES_RES_ID", 0);
        int trackTitlesResId = intent.getIntExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TITLES_RES_ID", 0);
        int trackDescriptionsResId = intent.getIntExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null filename passes this test, so the save flag is still read; savePlaylist then
        // rejects the null name with ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        // This is the only cancellation check before expanding; a cancel that arrives during
        // addTracks is caught below through expander.isCancelled().
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);          
          broadcastError(null, playlist.id);
        } else if (playlist != null){
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              // read string arrays from resources
              String[] files = resources.getStringArray(numberedFilesResId);  
              String[] titles = resources.getStringArray(trackTitlesResId);
              String[] descriptions = resources.getStringArray(trackDescriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.creator = playlist.creator;
              expander.info = playlist.info;
              expander.annotation = playlist.annotation;
              expander.image = playlist.image; 
              expander.ownerClassName = playlist.ownerClassName;
              // Metadata is copied from the source playlist before the resource tracks are added,
              // so the built playlist keeps the same id, title and owner.
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();      
            } 
          }         
        }
        // A cancelled expander takes priority over any result, so a partial playlist is never
        // published.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);        
          // AudioService receives the expanded playlist before currentPlaylist is replaced and the
          // broadcast is sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);            
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(expandedIntent);            
          }
          // Saving happens after the expanded broadcast, so the status moves EXPANDED, then
          // SAVING, then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else {
        // There was no current playlist, so the error broadcast carries neither a filename nor a
        // playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds at this moment, which may be null if nothing has
        // loaded yet.
        setStatus(PlaylistStatus.SAVING);      
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else if ("net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Runs on the main thread, so a CANCEL reaches the running task right away instead of waiting
   * behind it in the worker queue; the volatile fields carry the flags to the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // always called after onCreate--is called before onHandleIntent
    if (intent != null && "net.mivorio.dev524178.app498884.Audio72777.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // cancel any running load, save or expansion
      cancelled = true;
      if (fileHandler != null) {
        fileHandler.state = Playlist.FileLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping leads to onDestroy, which cancels the expander again and cancels the loader
      // unless it is saving; super still queues the CANCEL intent, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}
