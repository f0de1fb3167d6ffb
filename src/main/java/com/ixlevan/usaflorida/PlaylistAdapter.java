package com.ixlevan.usaflorida;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one track a row: its title, its state in the audio cache once the screen has
 * handed over the cache service, and on the current track a marker for the playlist's playback
 * state. A tap on a row and the context menu of a row are handed to the
 * listeners with the row's position, which is RecyclerView.NO_POSITION for a row being removed.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
   public interface ItemClickListener
   {
      void onItemClick(int position);
   }

   public interface ContextMenuListener
   {
      /**
       * Called as the context menu of the row at position is built.
       */
      void onCreateItemContextMenu(ContextMenu menu, int position);
   }

   final class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      final TextView titleView;
      final TextView cacheStateView;
      final ImageView stateView;

      ViewHolder(View itemView)
      {
         super(itemView);

         titleView = (TextView) itemView.findViewById(R.id.row_title);
         cacheStateView = (TextView) itemView.findViewById(R.id.row_cache_state);
         stateView = (ImageView) itemView.findViewById(R.id.row_state);

         itemView.setOnClickListener(this);
         itemView.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view)
      {
         itemClickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view,
                                      ContextMenu.ContextMenuInfo menuInfo)
      {
         contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
      }
   }

   private final Context context;
   private final ItemClickListener itemClickListener;
   private final ContextMenuListener contextMenuListener;
   private final int rowLayoutId;
   private Playlist playlist;
   private AudioCacheService cacheService;

   public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                          ContextMenuListener contextMenuListener, Playlist playlist,
                          int rowLayoutId)
   {
      this.context = context;
      this.itemClickListener = itemClickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayoutId = rowLayoutId;
   }

   /**
    * Shows another playlist, or the same one changed, and redraws every row.
    */
   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;

      notifyDataSetChanged();
   }

   /**
    * The cache service whose per-track states the rows show; null shows none.
    */
   public void setCacheService(AudioCacheService cacheService)
   {
      this.cacheService = cacheService;

      notifyDataSetChanged();
   }

   /**
    * The AudioItem at position, or null when there is no playlist or no track there.
    */
   public Object getItem(int position)
   {
      return (playlist != null) ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount()
   {
      return (playlist != null) ? playlist.size() : 0;
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);

      return new ViewHolder(row);
   }

   /**
    * Only the current track shows the marker: playing, paused, or stopped for any other state.
    */
   @Override
   public void onBindViewHolder(ViewHolder holder, int position)
   {
      AudioItem item = (AudioItem) getItem(position);

      holder.titleView.setText((item != null) ? item.title : "");
      holder.cacheStateView.setText(((item != null) && (cacheService != null)) ?
         context.getResources().getStringArray(R.array.cache_state_names)
            [cacheService.getCacheItem(item.uri).state.ordinal()] : "");

      if (position == playlist.getCurrentIndex())
      {
         if (playlist.playbackState == AudioService.PlaybackState.Playing)
         {
            holder.stateView.setImageResource(R.drawable.row_state_playing);
         }
         else if (playlist.playbackState == AudioService.PlaybackState.Paused)
         {
            holder.stateView.setImageResource(R.drawable.row_state_paused);
         }
         else
         {
            holder.stateView.setImageResource(R.drawable.row_state_stopped);
         }

         holder.stateView.setVisibility(View.VISIBLE);
      }
      else
      {
         holder.stateView.setVisibility(View.INVISIBLE);
      }
   }
}
