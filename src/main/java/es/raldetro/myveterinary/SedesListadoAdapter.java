package es.raldetro.myveterinary;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * An adapter to map the structure of a row in the SedesListadoFragment list.
 */
class SedesListadoAdapter extends BaseAdapter {
		
    /**
     * The list is held by reference, so changes to it appear only after the adapter is notified.
     */
    private Context mContext;
	private ArrayList<SedesListadoItem> mItems;
	private SedesListadoFragment fragment;
	/**
	 * position, viewHolder and v are overwritten on each getView call, so they hold only the last
	 * row built.
	 */
	private int position;
	Typeface typeface = null;
	Typeface typeface_300 = null;  
	ViewHolder viewHolder;
	View v;
	
	/**
	 * Initialise the object.
	 * @param context
	 */
	public SedesListadoAdapter(Context context, ArrayList<SedesListadoItem> arrayList, SedesListadoFragment fragment) {
		
		mContext = context;
		mItems = arrayList;
		this.fragment = fragment;
	}

	/**
	 * Return the number of items in the list.
	 */
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Return the item at the given position.
	 * @param position
	 */
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Return the unique ID of the current item.
	 * @param position
	 */
	public long getItemId(int position) {
		// The id is the row index, so ids change whenever the list order changes.
		return position;
	}
   
    /**
	 * Return a view item to display in the list.
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	public View getView(int position, View convertView, ViewGroup parent) { 
    	
    	
        v = convertView;
        this.position = position;
	 
        // Carga las tipografías por defecto desde /assets
  	    typeface = Typeface.createFromAsset(mContext.getAssets(), "Museo100-Regular.otf");
  	    typeface_300 = Typeface.createFromAsset(mContext.getAssets(),  "Museo300-Regular.otf");
  	    
  	    // A new row is inflated only when there is no recycled view. Recycled rows reuse the
  	    // ViewHolder stored in their tag.
  	    if (v == null) {
  	    	
  	    	 LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             // With a null parent, the layout params of the row's root element are ignored.
             v = vi.inflate(R.layout.sedeslistado_item, null);
             
             viewHolder = new ViewHolder();
             
             viewHolder.Alias = (TextView) v.findViewById(R.id.Alias);
             viewHolder.Nombre = (TextView) v.findViewById(R.id.Nombre);
             viewHolder.Direccion  = (TextView) v.findViewById(R.id.Direccion);
             
             v.setTag(viewHolder);
             
  	    } else {
             // Every recycled view must have been built by this method, so that its tag is a
             // ViewHolder.
             viewHolder = (ViewHolder) convertView.getTag();
  	    }
       
		String Alias = mItems.get(position).getAlias();
		String Nombre = mItems.get(position).getNombre();
		String Direccion = mItems.get(position).getDireccion();
		
		viewHolder.Alias.setText(Alias);
		viewHolder.Nombre.setText(Nombre);
		viewHolder.Direccion.setText(Direccion);
		// Each row records its own index, because the adapter's position field only keeps the last
		// one.
		viewHolder.pos = position;
		
        return v;
        
    }
    
    /**
	 * An object to store the content of an item
	 */
    static class ViewHolder {
        
    	TextView Alias;
    	TextView Nombre;
    	TextView Direccion;
        
    	int pos;
    }
}
