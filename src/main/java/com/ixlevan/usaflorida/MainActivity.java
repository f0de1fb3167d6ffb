/*
 * Shows the toolbar and a one-column list whose rows are built from the two string arrays, which
 * are read once here and captured by the adapter. A tap launches the activity named at the row's
 * position.
 */
package com.ixlevan.usaflorida;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The first screen and the stations' parent: lists every station by its title and starts the one
 * tapped. Titles and class names come from the arrays launcher_titles and launcher_classes, which
 * hold the stations in the same order.
 */
public class MainActivity extends AppCompatActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

      // Read once and kept final so the adapter and its click listeners can capture them.
      // classNames needs at least as many entries as titles, or a tap goes out of range.
      final String[] titles = getResources().getStringArray(R.array.launcher_titles);
      final String[] classNames = getResources().getStringArray(R.array.launcher_classes);

      RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
      recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
      {
         @Override
         public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
         {
            View row = LayoutInflater.from(parent.getContext())
               .inflate(android.R.layout.simple_list_item_1, parent, false);

            // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the
            // inflated row.
            return new RecyclerView.ViewHolder(row)
            {
            };
         }

         @Override
         public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
         {
            ((TextView) holder.itemView).setText(titles[position]);
            // Set again on every bind because rows are recycled, so each click uses the position
            // bound last.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  // Given this activity as its context, the name resolves inside this app's
                  // package.
                  startActivity(new Intent().setClassName(MainActivity.this,
                     classNames[position]));
               }
            });
         }

         @Override
         public int getItemCount()
         {
            // The row count comes from titles alone.
            return titles.length;
         }
      });
   }
}
