/*
 * Bundles the editing overlays under one object: a text panel, an ImageItemView exposed as the
 * sticker panel, a StickerItemView exposed as the filter panel, and a Bounds. The setters and
 * getters store and return these references directly, without checks.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import com.zenlavik.fnmulticam.fragment.editing.view.image.ImageItemView;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerItemView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.TextItemView;

public class EditingPanels {
    private ImageItemView stickerPanel;

    private TextItemView textPanel;

    private StickerItemView filterPanel;

    private Bounds bounds;

    public TextItemView getTextPanel() {
        return textPanel;
    }


    public void setFilterPanel(StickerItemView filterPanel){
        this.filterPanel = filterPanel;
    }
    public void setStickerPanel(ImageItemView stickerPanel) {
        this.stickerPanel = stickerPanel;
    }

    public void setBounds(Bounds bounds){
        this.bounds = bounds;
    }

    public void setTextPanel(TextItemView textPanel){
        this.textPanel = textPanel;
    }

    public ImageItemView getStickerPanel(){
        return stickerPanel;
    }

    public StickerItemView getFilterPanel(){
        return filterPanel;
    }

    public Bounds getBounds() {
        return bounds;
    }
}
