/*
 * Binds AddressBookElement entries to list rows. An entry whose VIP type is "TITLE" gets a plain
 * header layout with only its name. Every other entry gets the adapter's row resource, filled with
 * its name, a type icon and a selection highlight. One selected position is kept in _selectedItem,
 * with -1 meaning none. Callers change it through addSelectedItem, removeSelectedItem and
 * clearSelectedElement, and the highlight only changes when the list next calls getView.
 * getItemOnIndex and getCurrentElement read from the same list given to the constructor, so
 * positions must stay in step with it.
 */
package com.selsalin.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class AddressBookAdapter extends ArrayAdapter<AddressBookElement> {
	/**
	 * List given to the constructor; getView positions and the stored selection index straight
	 * into it.
	 */
	private ArrayList<AddressBookElement> _items;
	/**
	 * Index of the single selected row, or -1 when none is selected. Only one row can be selected
	 * at a time.
	 */
	private Integer _selectedItem = -1;
    /**
     * Layout resource id inflated for every non-title row.
     */
    private int _resource;

	class AddressBookTouchListener implements View.OnTouchListener {
		public AddressBookTouchListener(AddressBookElement _o, ImageView _img) {
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	public AddressBookAdapter(Context context, int resource, ArrayList<AddressBookElement> objects) {
		super(context, resource, objects);
		_resource = resource;
		_items = objects;
		_selectedItem = -1;
	}

	/**
	 * Inflates a new view on every call and never uses convertView, so no state carries over from
	 * a recycled row. Title rows return early. Other rows are filled from o and the current
	 * selection. Example: with _selectedItem 3, row 3 gets the selected background, the visible
	 * extra line and the selected text colour, and every other row gets the unselected versions.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AddressBookElement o = _items.get(position);

        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null element falls to the else branch and returns a freshly inflated row with nothing
		// set.
		if (o != null && o.getVIPType().equals("TITLE")) {
			v = vi.inflate(R.layout.filebrowser_item, null);
			TextView _title = (TextView)v.findViewById(R.id.mediaItemTitle);
			_title.setText(o.getDisplayName());
			return v;
		} else {
			v = vi.inflate(_resource, null);
	        if (o != null) {
	            	TextView txtDisplayName = (TextView) v.findViewById(R.id.addressBookName);
					ImageView photoImage = (ImageView) v.findViewById(R.id.contactPhoto);
					ImageView starImage = (ImageView) v.findViewById(R.id.ButtonFavorite);
					LinearLayout basculaLay = (LinearLayout)v.findViewById(R.id.showLayout);
					final LinearLayout _line = (LinearLayout)v.findViewById(R.id.moreLineNormalLayout);
					final LinearLayout _moreline = (LinearLayout)v.findViewById(R.id.moreLineSelectedLayout);
					LinearLayout _favorite = (LinearLayout)v.findViewById(R.id.favoriteLayout);

					AddressBookTouchListener _touch = new AddressBookTouchListener(o, starImage);
		            _favorite.setOnTouchListener(_touch);

					// Only the selected position shows the extra line. Other rows keep the space
					// with INVISIBLE, so rows keep the same height whether selected or not.
					if (position == _selectedItem) {
					    _line.setBackgroundColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground));
			        	_moreline.setVisibility(View.VISIBLE);
			        } else {
			        	_line.setBackgroundColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.UnselectedButtonBackground));
				        _moreline.setVisibility(View.INVISIBLE);
			        }

	                if (position == _selectedItem) {
		            	// The name view may be absent from the row layout, so every use of it is
		            	// null-checked.
		            	if (txtDisplayName != null) { 
		            		txtDisplayName.setTextColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground)); 
		            	}	            	
	                } else {
		            	if (txtDisplayName != null) { 
			                txtDisplayName.setTextColor(AppSecEngine.getCurrentCtx().getResources().getColor(R.color.ItemTextUnselected));
		            	}
	                }

					if (txtDisplayName != null) { txtDisplayName.setText(o.getDisplayName()); }
					// The extra layout is shown only on tablet devices, and only for the element
					// whose id equals the signalling handler's elementBascula id. In every other
					// case it is GONE, so it takes no space.
					if (AppSecEngine.getInstance().getSignalingHandler().elementBascula != null && AppSecEngine.getInstance().getIsTabletDevice()) {
						if (o.getId() == AppSecEngine.getInstance().getSignalingHandler().elementBascula.getId() ) {
							basculaLay.setVisibility(View.VISIBLE);
						} else {
							basculaLay.setVisibility(View.GONE);
						}
					} else {
						basculaLay.setVisibility(View.GONE);
					}
					// getView always applies the unselected icon set; setSelectedIcon is not
					// called from here.
					setUnselectedIcon(photoImage, o);
	        }
	        return v;
		}
	}
	
	/**
	 * Chooses the icon from the VIP type. "G" uses getDrawableIcon parsed as a resource id, or the
	 * default actuator icon when that string is empty. "C", "P", "O" and "S" each have a fixed
	 * icon, "TITLE" leaves the image untouched, and any other type gets the contacts icon. A
	 * non-empty, non-numeric getDrawableIcon makes parseInt throw. A null image view makes the
	 * call do nothing.
	 */
	public void setUnselectedIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
			if (o.getVIPType().equals("G")) {
				if (o.getDrawableIcon().equals("")) {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.attuatori));
				} else {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(Integer.parseInt(o.getDrawableIcon())));
				}
			} else if (o.getVIPType().equals("C")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.camera));
			} else if (o.getVIPType().equals("P")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.posto_ext));
			} else if (o.getVIPType().equals("O")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.chiave));
			} else if (o.getVIPType().equals("S")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.portiere));
			} else {
				if (!o.getVIPType().equals("TITLE")) {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.contacts));
				}
			}
		}
	}

	/**
	 * Same type-to-icon mapping using the selected (_v) drawables. A "G" entry with its own icon
	 * id gets the same image as in the unselected state.
	 */
	public void setSelectedIcon(ImageView photoImage, AddressBookElement o) {
		if (photoImage != null) {
			if (o.getVIPType().equals("G")) {
				if (o.getDrawableIcon().equals("")) {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.attuatori_v));
				} else {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(Integer.parseInt(o.getDrawableIcon())));
				}
			} else if (o.getVIPType().equals("C")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.camera_v));
			} else if (o.getVIPType().equals("P")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.posto_ext_v));
			} else if (o.getVIPType().equals("O")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.chiave_v));
			} else if (o.getVIPType().equals("S")) {
				photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.portiere_v));
			} else {
				if (!o.getVIPType().equals("TITLE")) {
					photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.contacts_v));
				}
			}
		}
	}

    /**
     * Stores the position only when it is not larger than the list size; for example, with five
     * items position 7 leaves the selection unchanged.
     */
    public void addSelectedItem( int position ) {
        if (position <= _items.size()) {
        	_selectedItem = position;
        }
    }

    /**
     * Clears the selection only if the given position is the selected one, and reports whether it
     * did.
     */
    public boolean removeSelectedItem( int position ) {
        if (getSelectedItem(position)) {
        	_selectedItem = -1;
            return true;
        }
        return false;
    }

	/**
	 * Overload that tests one position, unlike the no-argument version that returns the index.
	 */
	public boolean getSelectedItem( int position ) {
		return (_selectedItem == position);
	}

    public AddressBookElement getItemOnIndex(int position) {
    	return _items.get(position);
    }
	
	public int getSelectedItem() {
		return _selectedItem;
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
