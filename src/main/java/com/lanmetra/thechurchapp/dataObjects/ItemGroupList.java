package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * a list of 2 ItemGroups
 * Item groups have position values 0 (default) and 1 to indicate whether the items should
 * be displayed before the action buttons or just after them.
 */
public class ItemGroupList extends ArrayList<ItemGroupList.ItemGroup>{
    public static final int GROUP_INDEX_PREBUTTONS = 0;
    public static final int GROUP_INDEX_POSTBUTTONS = 1;
    public static final int GROUP_INDEX_MAX = 2;

    /**
     * an individual item group
     */
    class ItemGroup extends ItemList<NavigationItem> {
        @Expose public int position = -1;
    }

    public void addItem(int position, NavigationItem item){
        this.addItem(position, -1, item);
    }

    /**
     * Get the list of NavigationItems for the position given
     */
    public List<NavigationItem> getItems(int position){
        for (int i = 0; i < this.size(); i++) {
            ItemGroup itemGroup = this.get(i);
            if (itemGroup.position == position || (itemGroup.position <0 && i == position)) {
                return itemGroup.items;
            }
        }
        return null;
    }

    /**
     * returns true if there are items within either group
     */
    public boolean hasItems(){
        for(int i=0; i< this.size(); i++){
            ItemGroup itemGroup = this.get(i);
            if(itemGroup.items != null && !itemGroup.items.isEmpty()){
                return true;
            }
        }
        return false;
    }

    public void addItem(int position, int index, NavigationItem item) {
        if(position < 0 || position >= GROUP_INDEX_MAX) return;
        while(this.size() < GROUP_INDEX_MAX) {
            ItemGroup itemGroup = new ItemGroup();
            itemGroup.init();

            this.add(itemGroup);
        }
        List<NavigationItem> itemList = this.get(position).items;
        if (index < 0) {
            index = itemList.size();
        }
        itemList.add(index, item);
    }

    /**
     * returns true if there are items within the group at the given position
     */
    public boolean hasItems(int position){
        if(position < 0 || position >= GROUP_INDEX_MAX) return false;
        if(this.size() < position+1) return false;
        ItemGroup itemGroup = this.get(position);
        return !itemGroup.items.isEmpty();
    }
}
