/*
 * Maps layout resource ids to their data-binding classes. layoutIds turns an R.layout id into a
 * local constant, and getDataBinder then checks the root view's tag, which names the resource
 * folder and layout, to pick the class built for that configuration. A second getDataBinder
 * handles layouts bound from several root views, and getLayoutId turns a tag back into a layout id
 * by resource name. The mapper from androidx base adapters is listed as a dependency.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_3DD475.R;

import java.util.ArrayList;
import java.util.List;

import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderBindingImpl;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderWithSettingsBindingImpl;
import com.lanmetra.thechurchapp.databinding.ConnectionBarBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaAlbumViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBackgroundViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingLandImpl;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBindingSw720dpImpl;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBindingLandImpl;
import com.lanmetra.thechurchapp.databinding.MediaLayoutBindingImpl;
import com.lanmetra.thechurchapp.databinding.MediaVideoFrameBindingImpl;
import com.lanmetra.thechurchapp.databinding.SettingsIconHeaderBindingImpl;
import com.lanmetra.thechurchapp.databinding.SplashBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, and 0 is read
   * below as "not one of these layouts".
   */
  private static final int LAYOUT_APPMENUICONHEADER = 1;

  private static final int LAYOUT_APPMENUICONHEADERWITHSETTINGS = 2;

  private static final int LAYOUT_CONNECTIONBAR = 3;

  private static final int LAYOUT_MEDIAALBUMVIEW = 4;

  private static final int LAYOUT_MEDIABACKGROUNDVIEW = 5;

  private static final int LAYOUT_MEDIABOTTOMCONTROLS = 6;

  private static final int LAYOUT_MEDIAINFOVIEW = 7;

  private static final int LAYOUT_MEDIALAYOUT = 8;

  private static final int LAYOUT_MEDIAVIDEOFRAME = 9;

  private static final int LAYOUT_SETTINGSICONHEADER = 10;

  private static final int LAYOUT_SPLASH = 11;

  /**
   * Initial capacity matches the eleven layouts put below.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(11);

  static {
    layoutIds.put(R.layout.app_menu_icon_header, LAYOUT_APPMENUICONHEADER);
    layoutIds.put(R.layout.app_menu_icon_header_with_settings, LAYOUT_APPMENUICONHEADERWITHSETTINGS);
    layoutIds.put(R.layout.connection_bar, LAYOUT_CONNECTIONBAR);
    layoutIds.put(R.layout.media_album_view, LAYOUT_MEDIAALBUMVIEW);
    layoutIds.put(R.layout.media_background_view, LAYOUT_MEDIABACKGROUNDVIEW);
    layoutIds.put(R.layout.media_bottom_controls, LAYOUT_MEDIABOTTOMCONTROLS);
    layoutIds.put(R.layout.media_info_view, LAYOUT_MEDIAINFOVIEW);
    layoutIds.put(R.layout.media_layout, LAYOUT_MEDIALAYOUT);
    layoutIds.put(R.layout.media_video_frame, LAYOUT_MEDIAVIDEOFRAME);
    layoutIds.put(R.layout.settings_icon_header, LAYOUT_SETTINGSICONHEADER);
    layoutIds.put(R.layout.splash, LAYOUT_SPLASH);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For a layout not in the table this is 0, so the method skips the switch and returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A bound layout's root must carry its tag; a missing tag throws rather than returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_APPMENUICONHEADER: {
          // Each case accepts only the "_0" tag of its own layout; any other tag throws
          // IllegalArgumentException naming the tag received.
          if("layout/app_menu_icon_header_0".equals(tag)) {
            return new AppMenuIconHeaderBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_menu_icon_header is invalid. Received: " + tag);
        }
        case  LAYOUT_APPMENUICONHEADERWITHSETTINGS: {
          if("layout/app_menu_icon_header_with_settings_0".equals(tag)) {
            return new AppMenuIconHeaderWithSettingsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_menu_icon_header_with_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CONNECTIONBAR: {
          if("layout/connection_bar_0".equals(tag)) {
            return new ConnectionBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAALBUMVIEW: {
          if("layout/media_album_view_0".equals(tag)) {
            // These four layouts use the array constructor, so the single root is wrapped in a
            // one-element array.
            return new MediaAlbumViewBindingImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABACKGROUNDVIEW: {
          if("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBindingImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABOTTOMCONTROLS: {
          // The tag's folder prefix picks the variant: "layout-land/media_bottom_controls_0"
          // builds the land class and "layout-sw720dp/media_bottom_controls_0" the sw720dp class.
          if("layout/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsBindingImpl(bindingComponent, view);
          }
          if("layout-land/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsBindingLandImpl(bindingComponent, view);
          }
          if("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
            return new MediaBottomControlsBindingSw720dpImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAINFOVIEW: {
          // Only the plain and landscape folders are accepted here; tags from any other folder
          // throw.
          if("layout/media_info_view_0".equals(tag)) {
            return new MediaInfoViewBindingImpl(bindingComponent, view);
          }
          if("layout-land/media_info_view_0".equals(tag)) {
            return new MediaInfoViewBindingLandImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIALAYOUT: {
          if("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBindingImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAVIDEOFRAME: {
          if("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoFrameBindingImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGSICONHEADER: {
          if("layout/settings_icon_header_0".equals(tag)) {
            return new SettingsIconHeaderBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
        }
        case  LAYOUT_SPLASH: {
          if("layout/splash_0".equals(tag)) {
            return new SplashBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
        }
      }
    }
    // Every constant in the table has a case that returns or throws, so this is reached only for
    // layouts outside the table.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Strips the folder and the trailing index: "layout-land/media_info_view_0" has '/' at index
    // 11 and its last '_' just before "0", giving "media_info_view". A tag without '/' starts at
    // 0; a tag without '_' makes substring throw.
    String name = tag.substring(tag.indexOf('/') + 1, tag.lastIndexOf('_'));
    Context context = TheChurchApp.getAppContext();
    // getIdentifier returns 0 when no layout has that name, the same result as a null tag.
    return context.getResources().getIdentifier(name, "layout", context.getPackageName());
  }

  @Override
  public String convertBrIdToString(int localId) {
    // No binding variable ids are named by this mapper.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Null or empty input returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root view's tag decides the binding class.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only the four multi-root layouts are handled here; other known layouts leave the switch
      // and return null.
      switch(localizedLayoutId) {
        case  LAYOUT_MEDIAALBUMVIEW: {
          if("layout/media_album_view_0".equals(tag)) {
            return new MediaAlbumViewBindingImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABACKGROUNDVIEW: {
          if("layout/media_background_view_0".equals(tag)) {
            return new MediaBackgroundViewBindingImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIALAYOUT: {
          if("layout/media_layout_0".equals(tag)) {
            return new MediaLayoutBindingImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIAVIDEOFRAME: {
          if("layout/media_video_frame_0".equals(tag)) {
            return new MediaVideoFrameBindingImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
}
