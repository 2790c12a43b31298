/*
 * Feeds a list or grid view from an ordered list of catch ids. Each catch's data string is written
 * to a private app file when it is added, and that file is read and parsed again every time its
 * row is bound. A null entry in the id list stands for a "more" marker row, which has its own
 * layouts and view types and is added and removed apart from catches. saveState and restoreState
 * write the ids, flags and options to a Bundle and read them back, so the list survives recreation
 * while the catch data stays in files.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

class CatchListAdapter extends BaseAdapter
{
	/**
	 * Ids in display order; each non-null id has a file named by fileNameFor, and null entries are
	 * marker rows.
	 */
	private ArrayList<Integer>	catchIds;
	private Context					context;
	private boolean					diaryList;
	/**
	 * Only 0 or 1 after setWeightOption; passed unchanged to Catch.getWeight.
	 */
	private int						weightOption;
	/**
	 * Only stored, returned and saved here; no adapter method acts on it.
	 */
	private boolean					updatesPending = false;
	/**
	 * Stays 0 unless setListType gets 1 or 2; with 0, getItemViewType returns
	 * IGNORE_ITEM_VIEW_TYPE and getView binds nothing.
	 */
	private int						listType;

	/**
	 * Static, so every adapter instance shares the last decoded thumbnail and flag sizes;
	 * bindSearchRow passes them as decode sizes and then overwrites them. All start at 0.
	 */
	private static int				thumbWidth, thumbHeight, flagWidth, flagHeight;

	public CatchListAdapter (Context context, ArrayList<ApiClient.Catch> catches, Boolean diaryList, int weightOption, int listType)
	{
		this.context = context;

		catchIds = new ArrayList<Integer> (10);
		if (catches != null)
			addCatches (catches);

		this.diaryList = diaryList;
		// A list type other than 1 or 2 is ignored here, leaving listType at 0.
		setListType(listType);
		setWeightOption (weightOption);
	}

	public CatchListAdapter (Context context, Boolean diaryList, int weightOption, int listType)
	{
		this (context, null, diaryList, weightOption, listType);
	}
	
	public void setUpdatesPending (boolean updatesPending)
	{
		this.updatesPending = updatesPending;
	}
	
	public boolean isUpdatesPending ()
	{
		return updatesPending;
	}
	
	public void saveState (Bundle bundle)
	{
        Gson gson = new Gson ();
        // Only the ids are saved; the catch data stays in the per-id files, which must still exist
        // after restoreState for rows to bind.
        String catchIdsJson = gson.toJson (catchIds);

        bundle.putString ("CatchListAdapter_catch_ids", catchIdsJson);
        bundle.putBoolean ("CatchListAdapter_is_diary_list", diaryList);
        bundle.putInt ("CatchListAdapter_weight_option", weightOption);
        bundle.putInt ("CatchListAdapter_list_type", listType);
        bundle.putBoolean ("CatchListAdapter_updates_pending", updatesPending);
	}
	
	@SuppressWarnings ("unchecked")
	public void restoreState (Bundle bundle)
	{
        Gson gson = new Gson ();
        Type idsListType = new TypeToken<ArrayList<Integer>> () {}.getType ();
        String catchIdsJson = bundle.getString ("CatchListAdapter_catch_ids");
		
		catchIds = gson.fromJson (catchIdsJson, idsListType);
		diaryList = bundle.getBoolean ("CatchListAdapter_is_diary_list");
		weightOption = bundle.getInt ("CatchListAdapter_weight_option");
		// Read straight from the bundle, without the 1-or-2 check in setListType.
		listType = bundle.getInt ("CatchListAdapter_list_type");
		updatesPending = bundle.getBoolean ("CatchListAdapter_updates_pending");
	}
	
	public boolean hasMoreMarkerInRange (int start, int count)
	{
		// Only the first null is found, and the range is inclusive at both ends, so with start 0
		// and count 10 a marker at index 10 still counts.
		int index = catchIds.indexOf (null);
		
		return (index != -1 && index >= start && index <= start + count);
	}
	
	public void removeAllCatches ()
	{
		// Removes from the end so lower indices stay valid; each removal also deletes that catch's
		// file.
		for (int i = catchIds.size (); i != 0; --i)
			removeCatchAt (i - 1);
	}
	
	public void addCatch (ApiClient.Catch catchData)
	{
		// A catch whose file cannot be written is dropped without notice and never appears in the
		// list.
		if (saveCatchToFile (catchData))
			catchIds.add (catchData.getId ());
	}
	
	public void addMoreMarker ()
	{
		// The marker becomes the last row; calling this twice adds two markers.
		catchIds.add (null);
	}
	
	public void removeMoreMarker ()
	{
		// Removes only the first null, through List.remove(Object).
		catchIds.remove (null);
	}
	
	public void addCatches (List<ApiClient.Catch> catches)
	{
		for (ApiClient.Catch catchData: catches)
			addCatch (catchData);
	}

	public void removeCatchAt (int index)
	{
		try
		{
			// For a null marker, unboxing to int throws here; that exception is swallowed along
			// with any delete failure, so the entry is still removed.
			context.deleteFile (fileNameFor (catchIds.get (index)));
		}
		catch (Exception e)
		{
		}
		catchIds.remove (index);
	}
	
	private String fileNameFor (int catchId)
	{
		// For example, id 42 maps to the file gf42 in the app's private files directory.
		return String.format ("gf%d", catchId);
	}
	
	private boolean saveCatchToFile (ApiClient.Catch catchData)
	{
		FileOutputStream outputStream = null;
		boolean ok = false;

		try
		{
			// Encoded with the platform default charset, matching the new String(byte[]) used when
			// loading.
			byte[] dataBytes = catchData.getDataString ().getBytes ();
			
			// MODE_PRIVATE replaces any existing file for the same id, so re-adding a catch
			// overwrites its data.
			outputStream = context.openFileOutput (fileNameFor (catchData.getId ()), Context.MODE_PRIVATE);
			outputStream.write (dataBytes, 0, dataBytes.length);
			outputStream.flush ();
			outputStream.close ();
			
			ok = true;
		}
		catch (Exception e)
		{
			if (outputStream != null)
			{
				try { outputStream.close (); } catch (Exception e1) {}
			}
		}
		
		// True only when the write and close both finished without an exception.
		return ok;
	}
	
	private ApiClient.Catch loadCatch (int index)
	{
		FileInputStream inputStream = null;
		ApiClient.Catch catchData = null;

		try
		{
			byte[] buffer;

			String fileName = fileNameFor (catchIds.get (index));
			inputStream = context.openFileInput (fileName);
			// The buffer is sized from the file's length on disk and filled by a single read
			// before parsing.
			long fileLength = context.getFileStreamPath (fileName).length ();
			buffer = new byte[(int) fileLength];
			inputStream.read (buffer);
			inputStream.close ();
			
			// The whole file must parse as a JSON object; any read, parse or cast failure, or a
			// null marker at index, leaves the result null.
			catchData = new ApiClient.Catch ((JSONObject) JSONValue.parseWithException (new String (buffer)));
		}
		catch (Exception e)
		{
			if (inputStream != null)
			{
				try { inputStream.close (); } catch (Exception e1) {}
			}
		}
		
		return catchData;
	}

	/**
	 * Removes only the first entry with that id and reports whether one was found.
	 */
	public boolean removeCatchById (int catchId)
	{
		boolean ok = false;
		
		for (int i = 0; i < catchIds.size (); ++i)
		{
			// Compared as objects, so the null marker is passed over.
			if (Integer.valueOf (catchId).equals (catchIds.get (i)))
			{
				removeCatchAt (i);
				ok = true;
				break;
			}
		}
		
		return ok;
	}
	
	@Override
	public int getCount ()
	{
		return catchIds.size ();
	}

	@Override
	public Object getItem (int position)
	{
		return catchIds.get (position);
	}

	@Override
	public long getItemId (int position)
	{
		// Markers report 0 and catch rows their catch id, the ids that hasStableIds declares
		// stable.
		return catchIds.get (position) == null ? 0 : catchIds.get (position);
	}
	
	@Override
	public int getItemViewType (int position)
	{
		if (listType == 0)
			return IGNORE_ITEM_VIEW_TYPE;
		
		// List type 1 gives types 0 (catch) and 1 (marker); type 2 gives 2 and 3, which is why
		// getViewTypeCount returns 4.
		int type = (listType - 1) * 2;
		if (catchIds.get (position) == null)
			++type;
		
		return type;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Inflates only for a new row; a recycled convertView already has the layout that matches
		// this position's view type.
		if (row == null)
		{
			LayoutInflater inflater =
				(LayoutInflater) this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			if (catchIds.get (position) == null)
			{
				if (listType == 1)
					row = inflater.inflate (R.layout.search_list_row_more, parent, false);
				else
					row = inflater.inflate (R.layout.search_list_grid_more_cell, parent, false);
			}
			else
			{
				if (listType == 1)
					row = inflater.inflate (R.layout.search_list_row, parent, false);
				else
					row = inflater.inflate (R.layout.search_list_grid_cell, parent, false);
			}
		}

		if (catchIds.get (position) != null)
		{
			// Data is read from its file on every bind, not cached; if loading fails, the null
			// goes on and the bind method prints the resulting exception, leaving the row partly
			// bound.
			ApiClient.Catch catchData = loadCatch (position);
			if (listType == 1)
				bindDiaryRow (catchData, row);
			else if (listType == 2)
				bindSearchRow (catchData, row);
		}
		
		return row;
	}

	private void bindDiaryRow (ApiClient.Catch catchData, View row)
	{
		try
		{
			TextView label = (TextView) row.findViewById (R.id.label_description);
			AppHelper.applyEdoFont (this.context, label);
			label.setText (String.format ("%s - %s", catchData.getDescription (),
							  catchData.getWeight (this.weightOption)));
			
			label = (TextView) row.findViewById (R.id.label_location);
			AppHelper.applyAllerFont (this.context, label);
			label.setText (catchData.getLocation ());
			
			label = (TextView) row.findViewById (R.id.date);
			AppHelper.applyAllerFont (this.context, label);
			label.setText (catchData.formatLocalTime ("caught", true));

			// Diary lists omit the user name, so the user label is not set.
			if (!this.diaryList)
			{
				label = (TextView) row.findViewById (R.id.user);
				AppHelper.applyAllerFont (this.context, label);
				label.setText (String.format ("%s %s", catchData.getUserFirstName (), catchData.getUserLastName()));
			}

			byte[] imageData = catchData.getWeatherImageData ();
			if (imageData != null)
			{
				// Each of the three thumbnails is added only when its image data exists.
				AppHelper.addPhotoThumbnail (this.context, (RelativeLayout) row, R.id.weatherThumbBg, 
					imageData, 8, true, 0, 0);
			}
			
			imageData = catchData.getMapImageData ();
			if (imageData != null)
			{
				AppHelper.addPhotoThumbnail (this.context, (RelativeLayout) row, R.id.mapThumbBg, 
					imageData, 8, true, 0, 0);
			}
			
			imageData = catchData.getThumbImageData ();
			if (imageData != null)
			{
				AppHelper.addPhotoThumbnail (this.context, (RelativeLayout) row, R.id.thumbnailBg, 
					imageData, 8, true, 0, 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	private void bindSearchRow (ApiClient.Catch catchData, View row)
	{
		try
		{
			TextView label = (TextView) row.findViewById (R.id.label_description);
			AppHelper.applyEdoFont (this.context, label);
			label.setText (catchData.getDescription ());

			label = (TextView) row.findViewById (R.id.weight);
			AppHelper.applyAllerFont (this.context, label);
			label.setText (catchData.getWeight (this.weightOption));

			label = (TextView) row.findViewById (R.id.date);
			AppHelper.applyAllerFont (this.context, label);
			String dateString = catchData.formatLocalTime ("caught", true);
			// Outside diary lists the owner's first and last name follow the date after a dash.
			if (!this.diaryList)
            {
				dateString = String.format ("%s - %s %s", dateString, catchData.getUserFirstName(),
					catchData.getUserLastName ());
            }
			label.setText (dateString);
			
			byte[] imageData = catchData.getThumbImageData ();
			if (imageData != null)
			{
				// Decodes with the previous thumbnail's size, then records this drawable's
				// intrinsic size for the next row.
				Bitmap bitmap = AppHelper.decodeReusedBitmap (imageData, thumbWidth, thumbHeight);
				ImageView imageView = (ImageView) row.findViewById (R.id.thumbnailBg);
				
	            imageView.setImageBitmap (bitmap);
	            thumbWidth = imageView.getDrawable ().getIntrinsicWidth ();
	            thumbHeight = imageView.getDrawable ().getIntrinsicHeight ();
			}
			
			imageData = catchData.getFlagImageData ();
			if (imageData != null)
			{
				Bitmap bitmap = AppHelper.decodeReusedBitmap (imageData, flagWidth, flagHeight);
				ImageView imageView = (ImageView) row.findViewById (R.id.flag_image);
				
	            imageView.setImageBitmap (bitmap);
	            flagWidth = imageView.getDrawable ().getIntrinsicWidth ();
	            flagHeight = imageView.getDrawable ().getIntrinsicHeight ();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	@Override
	public int getViewTypeCount ()
	{
		return 4;
	}

	@Override
	public boolean hasStableIds ()
	{
		return true;
	}

	@Override
	public boolean isEmpty ()
	{
		return this.getCount () == 0;
	}

	@Override
	public void registerDataSetObserver (DataSetObserver observer)
	{
		super.registerDataSetObserver (observer);
	}

	@Override
	public void unregisterDataSetObserver (DataSetObserver observer)
	{
		super.unregisterDataSetObserver (observer);
	}

	@Override
	public boolean areAllItemsEnabled ()
	{
		return true;
	}

	@Override
	public boolean isEnabled (int position)
	{
		// Marker rows are clickable too; callers tell them apart by a null item or an id of 0.
		return true;
	}

	public int getWeightOption ()
	{
		return weightOption;
	}

	public void setWeightOption (int weightOption)
	{
		// Any value other than 1, negatives included, falls back to 0.
		if (weightOption == 1)
			this.weightOption = 1;
		else
			this.weightOption = 0;
	}

	public void setListType(int listType)
	{
		// Other values are ignored, keeping the previous type.
		if (listType == 1 || listType == 2)
			this.listType = listType;
	}
}
