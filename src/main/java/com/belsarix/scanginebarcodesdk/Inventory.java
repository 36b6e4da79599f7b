/*
 * Keeps scanned items in memory, indexed by code in a map and held in order in a list, and stores
 * them as a CSV file. load clears the inventory, moves an older folder if needed, then reads
 * inventory.csv or, failing that, inventory.bak. It reads from app-specific external storage on
 * API 29 and later, from a shared StoreKeeper folder below that, or from private internal storage
 * when external storage is not mounted. After a good read of the main file, load writes the data
 * back out as inventory.bak. The map is null until the first parsed row or addItem and again after
 * clear, so each lookup checks it first.
 */
package com.belsarix.scanginebarcodesdk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class Inventory
{
	private int count = 0;
	/**
	 * Keyed by item code; a later put with the same code replaces the earlier entry.
	 */
	protected HashMap<String,ListItem> itemsByCode = null;
	/**
	 * Holds items in the order they were added; getItemAt indexes this order, and the sort methods
	 * reorder it in place.
	 */
	private ArrayList<ListItem> items = new ArrayList<>();

	protected NameComparator nameSorter = new NameComparator();
	protected RankComparator countSorter = new RankComparator();

	private void loadCsv(InputStream inputStream) throws IOException
	{
		String line;
		InputStreamReader inputReader = new InputStreamReader(inputStream);
		BufferedReader buffReader = new BufferedReader(inputReader);

		try
		{
			// The first line is skipped whatever it holds, so an empty stream gives an empty
			// inventory with no error.
			buffReader.readLine(); // skip header
			while ((line = buffReader.readLine()) != null)
				parseRow(line);
		}
		finally
		{
			// Closing the reader also closes the stream passed in by load.
			buffReader.close();
		}
	}

	private void saveCsv(OutputStream outputStream) throws IOException
	{
		if (outputStream == null) return;
		if (itemsByCode == null)
		{
			// With no map, the file that openOutput just emptied is closed with zero bytes and no
			// header.
			outputStream.close();
			return;
		}

		OutputStreamWriter outputWriter = null;
		try
		{
			outputWriter = new OutputStreamWriter(outputStream);

			outputWriter.write("code,barcode type,name,count,price,info" + '\n');
			// Rows come out in HashMap order, not in list or sorted order.
			Iterator<Map.Entry<String,ListItem>> iter = itemsByCode.entrySet().iterator();

			Map.Entry<String,ListItem> entry = null;
			ListItem item = null;

			while (iter.hasNext())
			{
				entry = iter.next();
				if (entry == null) continue;
				item = entry.getValue();
				if(item == null) continue;
				writeRow(outputWriter,item);
			}
		}
		finally
		{
			outputWriter.flush();
			outputWriter.close();
		}
	}

	/**
	 * Each field is followed by a comma, except info, which ends the line and is written empty
	 * when null; for example, count 3, price 2.5 and no info give "...,3,2.5,\n".
	 */
	private void writeRow(OutputStreamWriter outputWriter, ListItem item) throws IOException
	{
		// A failed write goes on to saveFile, which then reports the save as failed.
		try
		{
			// code
			outputWriter.write(item.code + ',');
			// barcode type
			outputWriter.write(item.barcodeType + ',');
			// name
			outputWriter.write(item.name + ',');
			// count
			outputWriter.write(Integer.toString(item.count) + ',');
			// price
			outputWriter.write(Double.toString(item.price) + ',');
			// info
			outputWriter.write((item.info != null ? item.info : "") + '\n');
		}
		catch(RuntimeException ignored)
		{

		}
	}

	/**
	 * Only the list is reordered, so indexes from getItemAt change while lookups by code do not.
	 */
	private void sortList(ArrayList<ListItem> list, Comparator<ListItem> cmp)
	{
		if (list==null) return;
		if (cmp==null) return;
		Collections.sort(list, cmp);
	}
	
	/**
	 * Returns null when external storage is mounted but the file is at no checked path; when it is
	 * not mounted, it opens the private internal file, which throws if that file is absent.
	 */
	private InputStream openInput(Context context,String fileName) throws IOException
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = context.getExternalFilesDir(null).getAbsolutePath()+"/";
				path += fileName;

				File external = new File(path);
				if (external.exists())
				{
					external.createNewFile();
					return new FileInputStream(external);
				}
				// fall back to the shared StoreKeeper folder
				path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/StoreKeeper/";
				path += fileName;

				external = new File(path);
				if (external.exists())
				{
					external.createNewFile();
					return new FileInputStream(external);
				}
				return null;
			}
		}
		else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/StoreKeeper/";
			path += fileName;
			
			File external = new File(path);
			
			if (external.exists())
			{
				external.createNewFile();
				return new FileInputStream(external);
			}
			return null;
		}
		
		return context.openFileInput(fileName);
	}
	
	/**
	 * Deletes any existing file before creating it, so each save starts from an empty file; mkdir
	 * creates the StoreKeeper folder only one level deep.
	 */
	private OutputStream openOutput(Context context,String fileName) throws IOException
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = context.getExternalFilesDir(null).getAbsolutePath();
				path += "/"+fileName;
				
				File external = new File(path);
				
				if (external.exists()) external.delete();
				external.createNewFile();
				return new FileOutputStream(external);
			}
		}
		else
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/StoreKeeper";
				File dir = new File(path);
				
				if (!dir.exists()) dir.mkdir();
				
				path += "/"+fileName;
				
				File external = new File(path);
				
				if (external.exists()) external.delete();
				external.createNewFile();
				return new FileOutputStream(external);
			}
		}
		
		try
		{
			// A failed delete can be ignored because MODE_PRIVATE overwrites an existing file
			// anyway.
			context.deleteFile(fileName);
		}
		catch(Throwable ignored)
		{
			
		}
		return context.openFileOutput(fileName, Context.MODE_PRIVATE);
	}
	
	private void migrateFolder(Context context)
	{
		try
		{
			// Renaming BelsarixDemo to StoreKeeper happens only below API 29. Any failure is
			// ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
				return;
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String store = path+"/StoreKeeper";
				path += "/BelsarixDemo";
				
				File storeDir = new File(store);
				File oldDir = new File(path);
				
				if (oldDir.exists())
				{
					oldDir.renameTo(storeDir);
				}
			}
		}
		catch(Throwable ignored)
		{
			
		}
	}
	
	private void parseRow(String line)
	{
		try
		{
			if (itemsByCode == null)
				itemsByCode = new HashMap<>();
			
			// StringTokenizer returns no empty tokens, so two adjacent commas count as one
			// separator and later values shift left.
			StringTokenizer tokens = new StringTokenizer(line, ",");
			
			ListItem item = new ListItem();
			
			int fieldIndex = 0;
			
			while (tokens.hasMoreTokens())
			{
				String value = tokens.nextToken();

				switch (fieldIndex)
				{
					case 0:
						item.code = value;
						break;
					case 1:
						item.barcodeType = value;
						break;
					case 2:
						item.name = value;
						break;
					case 3:
						// A non-numeric count or price throws, and the catch below drops the whole
						// row.
						item.count = Integer.valueOf(value);
						break;
					case 4:
						item.price = Double.valueOf(value);
						break;
					case 5:
						// info is the last column and keeps any commas it holds
						item.info = tokens.hasMoreTokens() ? value + tokens.nextToken("") : value;
						break;
				}
				fieldIndex++;
			}

			// A row needs at least code, barcode type and name; any missing later columns are left
			// unset on the item.
			if (fieldIndex >= 3)
			{
				itemsByCode.put(item.code,item);
				items.add(item);
				count++;
			}
		}
		catch(Throwable ignored)
		{

		}
	}
	
	/**
	 * Returns null for any index outside 0 to size()-1.
	 */
	public ListItem getItemAt(int index)
	{
		if (index < 0) return null;
		if (index >= items.size()) return null;
		return items.get(index);
	}

	public ListItem getItemByCode(String code)
	{
		if (itemsByCode == null) return null;
		if (!itemsByCode.containsKey(code)) return null;
		return itemsByCode.get(code);
	}
	
	/**
	 * Returns null if code, barcodeType or name is null, and stores a negative count as 0. An
	 * existing code is updated in place, so its list position stays the same. The count parameter
	 * hides the field, which is why the field is written as this.count.
	 */
	public ListItem addItem(String code, String barcodeType, String name, int count, double price, String info)
	{
		if (code==null) return null;
		if (barcodeType==null) return null;
		if (name==null) return null;
		boolean newItem = false;
		if (count<0) count = 0;
		if (itemsByCode == null)
			itemsByCode = new HashMap<>();
		ListItem item = getItemByCode(code);
		if (item==null)
		{
			item = new ListItem();
			this.count++;
			newItem = true;
		}

		item.code = code;
		item.barcodeType = barcodeType;
		item.name = name;
		item.count = count;
		item.price = price;
		item.info = info;
		
		itemsByCode.put(code,item);
		
		if (newItem)
			items.add(item);
		
		return item;
	}
	
	/**
	 * Looks only for inventory.csv on external storage for the current API level, never in
	 * internal storage. Returns null when the file is absent, storage is not mounted, or any error
	 * occurs.
	 */
	public String findCsvPath(Context context)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
			{
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					String path = context.getExternalFilesDir(null).getAbsolutePath()+"/";
					path += "inventory.csv";

					File external = new File(path);

					if (external.exists())
						return path;
				}
			}
			else
			{
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/StoreKeeper/";
					path += "inventory.csv";

					File external = new File(path);

					if (external.exists())
						return path;
				}
			}
		}
		catch(Throwable ignored)
		{
			
		}
		
		return null;
	}

	public void clear()
	{
		try
		{
			if (itemsByCode != null)
			{
				itemsByCode.clear();
				// A null map makes the lookups return early until parseRow or addItem creates a
				// new one.
				itemsByCode = null;
			}
			
			items.clear();
			count = 0;
			System.gc();
		}
		catch(Throwable ignored)
		{
			
		}
	}
	
	public boolean saveFile(Context context, String filename)
	{
		OutputStream outputStream = null;
		try
		{
			// Opening the stream already deletes the old file, so a later failure in saveCsv can
			// leave it empty or partly written.
			outputStream = openOutput(context,filename);
		}
		catch(Throwable ignored)
		{
			
		}
		// Returns false if no stream could be opened or saveCsv throws, as it does when a row
		// cannot be written.
		if (outputStream == null) return false;

		try
		{
			saveCsv(outputStream);
		}
		catch(Throwable ignored)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Adds count as a signed delta with no lower bound, unlike addItem; returns false for an
	 * unknown code.
	 */
	public boolean addCount(String code, int count)
	{
		if (code==null) return false;
		if (itemsByCode == null) return false;
		ListItem item = getItemByCode(code);
		if (item==null) return false;
		item.count+=count;
		return true;
	}

	public void resetCounts()
	{
		if (itemsByCode == null) return;
		try
		{
			Iterator<Map.Entry<String,ListItem>> iterator = itemsByCode.entrySet().iterator();
			Map.Entry<String,ListItem> entry;
			while (iterator.hasNext())
			{
				entry = iterator.next();
				if (entry == null) continue;
				ListItem value = entry.getValue();
				if (value == null) continue;
				// Only counts are zeroed; the items stay in the map and the list.
				value.count = 0;
			}
		}
		catch(Throwable ignored)
		{

		}
	}
			
	/**
	 * Returns true when either file was read. For example, with inventory.csv missing and
	 * inventory.bak present, the backup is loaded, usingBackup is true and the backup is not
	 * rewritten.
	 */
	public boolean load(Context context)
	{
		clear();
			
		// migrate old folder
		migrateFolder(context);
			
		// open
		boolean usingBackup = false;
		InputStream inputStream = null;
		try
		{
			inputStream = openInput(context,"inventory.csv");
		}
		catch(Throwable ignored)
		{
			
		}
		if (inputStream == null)
		{
			try
			{
				// A null stream here means neither file was found, so load returns false below.
				inputStream = openInput(context,"inventory.bak");
			}
			catch(Throwable ignored)
			{
				
			}
			if (inputStream != null)
				usingBackup = true;
		}

		if (inputStream == null) 
			return false;
			
		// read
		boolean success = false;
		try
		{
			loadCsv(inputStream);
			success = true;
		}
		catch(Throwable ignored)
		{
			// A failing backup is not retried.
			if (usingBackup)
			{
				clear();
				return false;
			}
		}

		if (!success)
		{
			// Rows read before the failure are dropped, so the backup is not loaded on top of them.
			// If the backup cannot be opened, loadCsv gets a null stream and throws, so load
			// clears the inventory and returns false.
			clear();
			inputStream = null;
			try
			{
				inputStream = openInput(context,"inventory.bak");
			}
			catch(Throwable ignored)
			{
							
			}
			if (inputStream!=null) usingBackup = true;
			success = false;
			try
			{
				loadCsv(inputStream);
				success = true;
			}
			catch(Throwable ignored)
			{
				clear();
				return false;
			}
		}

		// The backup is rewritten from the current map only after the main file loads, so it
		// follows the last good inventory.csv.
		if (success && !usingBackup)
			saveFile(context, "inventory.bak");

		return true;
	}
	
	public int size()
	{
		return items.size();
	}

	public int lastIndex()
	{
		// Returns -1 when the inventory is empty.
		return items.size() - 1;
	}

	public boolean removeItem(String code)
	{
		ListItem item = getItemByCode(code);
		if (item == null) return false;
		// getItemByCode returned an item, so the map is not null here.
		itemsByCode.remove(code);
		items.remove(item);
		count--;
		return true;
	}
	
	public boolean setCount(String code, int count)
	{
		if (code == null)
			return false;
		if (itemsByCode == null)
			return false;
		ListItem item = getItemByCode(code);
		if (item == null)
			return false;

		// The count is stored as given, with no clamping of negative values.
		item.count = count;
		
		return true;
	}
	
	public int codeCount()
	{
		if (itemsByCode == null) return 0;
		// Returns 0 before any item is added and after clear.
		return itemsByCode.size();
	}
	
	public void sortByName()
	{
		sortList(items, nameSorter);
	}
	
	public void sortByCount()
	{
		sortList(items, countSorter);
	}
}
