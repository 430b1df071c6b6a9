/*
 * Binds AddressBookElement entries to grid cells, reusing convertView when the grid supplies one.
 * The selected cell gets a highlighted background and a visible extra line. Each cell's icon
 * depends on the element's operating status and then its VIP type. Only camera entries ("C")
 * change their picture with status. "I" and "B" have their own icons only when operative, and
 * everything else shows the settings icon. Selection is a single stored position with -1 for none,
 * changed through the same add, remove and clear methods as the list adapter.
 */
package com.selsalin.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;

import java.util.ArrayList;

public class GridViewHomeAdapter extends ArrayAdapter<AddressBookElement> {
	/**
	 * List given to the constructor; cell positions and the selection index into it.
	 */
	private ArrayList<AddressBookElement> _items;
	/**
	 * Selected cell position, or -1 when none is selected.
	 */
	private Integer _selectedItem = -1;
    /**
     * Layout resource id inflated when no view is supplied for reuse.
     */
    private int _resource;

	public GridViewHomeAdapter(Context context, int resource, ArrayList<AddressBookElement> objects) {
		super(context, resource, objects);
		_resource = resource;
		_items = objects;
		_selectedItem = -1;
	}

	/**
	 * A reused view keeps whatever the previous element set on it, so every call sets background,
	 * visibility, text, colour and icon in both branches.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(_resource, null);
	    }

	    // A null element returns the view untouched, so a reused cell keeps its old content.
	    AddressBookElement o = _items.get(position);
	    if (o != null) {
            	TextView txtDisplayName = (TextView) v.findViewById(R.id.addressBookName);
				ImageView photoImage = (ImageView) v.findViewById(R.id.contactPhoto);
				final LinearLayout _line = (LinearLayout)v.findViewById(R.id.lineGridLayout);
				final LinearLayout _moreline = (LinearLayout)v.findViewById(R.id.moreLineGridLayout);

	            // evidenzio selezione
				if (position == _selectedItem) {
				    // Unselected cells use INVISIBLE rather than GONE, so all cells keep the same
				    // size.
				    _line.setBackgroundColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground));
		        	_moreline.setVisibility(View.VISIBLE);
		        } else {
		        	_line.setBackgroundColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.UnselectedButtonBackground));
			        _moreline.setVisibility(View.INVISIBLE);
		        }
	                	            	
				// imposto label
				if (txtDisplayName != null) { 
					// Text colour is always the unselected colour; selection is shown only through
					// the background and extra line.
					txtDisplayName.setText(o.getDisplayName()); 
	            	txtDisplayName.setTextColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.ItemTextUnselected));
				}
				
				// imposto immagine
	            if ( o.getIsElementOperative() == AddressBookElement.camStatus.OPERATIVE) {
	            	// Any status other than OPERATIVE, ISOLATED or FAULTY falls through to
	            	// setUnknownIcon.
	            	setOperativeIcon(photoImage, o);
	            } else if ( o.getIsElementOperative() == AddressBookElement.camStatus.ISOLATED) {
	            	setIsolatedIcon(photoImage, o);
	            } else if ( o.getIsElementOperative() == AddressBookElement.camStatus.FAULTY) {
	            	setFaultyIcon(photoImage, o);
	            } else {
	            	setUnknownIcon(photoImage, o);
	            }

	    }
	    return v;
	}

	/**
	 * Cameras get the red live icon; every other type gets the settings icon. A null image view
	 * makes the call do nothing.
	 */
	public void setFaultyIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
            if (o.getVIPType().equals("C") ) {            	
    			photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.live_red));
            } else {
            	photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.setting));
            }
		}
	}
	
	/**
	 * Cameras get the plain live icon; every other type gets the settings icon.
	 */
	public void setUnknownIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
            if (o.getVIPType().equals("C") ) {            	
    			photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.live));
            } else {
            	photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.setting));
            }
		}
	}
	
	/**
	 * Operative elements: "C" gets the green live icon, "I" the phone icon, "B" the media folder
	 * icon, and anything else the settings icon.
	 */
	public void setOperativeIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
            if (o.getVIPType().equals("C") ) {            	
    			photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.live_green));
            } else if (o.getVIPType().equals("I")) {
        			photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.phone_ico));       		
            } else if (o.getVIPType().equals("B")){
            	photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icona_cartella_media));
            } else {
            	photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.setting));
            }
		}
	}
	
	/**
	 * Cameras get the yellow live icon; every other type gets the settings icon.
	 */
	public void setIsolatedIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
            if (o.getVIPType().equals("C") ) {            	
    			photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.live_yellow));
            } else {
            	photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.setting));
            }
		}
	}

    /**
     * Accepts any position up to the list size; larger values leave the selection unchanged.
     */
    public void addSelectedItem( int position ) {
        if (position <= _items.size()) {
        	_selectedItem = position;
        }
    }

    /**
     * Clears the selection only when the given position is the selected one, and reports whether
     * it did.
     */
    public boolean removeSelectedItem( int position ) {
        if (getSelectedItem(position)) {
        	_selectedItem = -1;
            return true;
        }
        return false;
    }

	public boolean getSelectedItem( int position ) {
		return (_selectedItem == position);
	}

	public int getSelectedItem() {
		return _selectedItem;
	}

    public AddressBookElement getItemOnIndex(int position) {
    	return _items.get(position);
    }
	
	public boolean isAtLeastOneItemSelected() {
		return _selectedItem != -1;
	}
	
	/**
	 * Returns null when nothing is selected; otherwise it indexes the list with the stored
	 * position.
	 */
	public AddressBookElement getCurrentElement() {
		return _selectedItem == -1 ? null : _items.get(_selectedItem);
	}
	
	public void clearSelectedElement() {
		_selectedItem = -1;
	}
}
