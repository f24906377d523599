/*
 * Runs the app's navigation drawer: its entries open the settings or about screen, clear the
 * stored set-top-box code and disconnect, or move the main activity's view pager to one of three
 * pages. The latest created fragment is kept in a static field, so static methods called from
 * elsewhere can update its live views (the disconnect entry, the user section, drawer state).
 * setUp must be called with the activity's DrawerLayout before the drawer can close or the home
 * button can work. setUp picks the v4 or v7 drawer toggle by SDK level, and later callbacks
 * forward to whichever one exists.
 */
package com.priletra.silktv.remote.fragments;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.silktv.remote.About;
import com.priletra.silktv.remote.MainActivity;
import com.priletra.silktv.remote.R;
import com.priletra.silktv.remote.Settings;
import com.priletra.silktv.remote.custom.CustomViewPager;
import com.priletra.silktv.remote.helper.CurrentState;
import com.priletra.silktv.remote.helper.Keys;
import com.priletra.silktv.remote.helper.Statics;
import com.priletra.silktv.remote.util.ConnectionTask;
import com.priletra.silktv.remote.util.Util;

public class Swipe extends Fragment implements View.OnClickListener
{
	
	/**
	 * Set in onCreateView to the most recently created fragment; every static method checks it for
	 * null and does nothing before a view exists.
	 */
	private static Swipe instance;
	
	private View drawerContainer;
	
	/**
	 * Created only on KitKat and later; below that drawerToggleV4 is used and this one stays null.
	 */
	private ActionBarDrawerToggle drawerToggle;
	
	private android.support.v4.app.ActionBarDrawerToggle drawerToggleV4;
	
	private DrawerLayout drawerLayout;
	
	private View disconnect;
	
	private View mainLayout;
	
	/**
	 * Static, so it survives recreation of the fragment; written by setUserIcon and read only by
	 * setUserProfile.
	 */
	private static Bitmap userIcon;
	
	private static String userName;
	
	/**
	 * Only stores the name; the drawer shows it only after setUserProfile runs and the user is
	 * logged in.
	 */
	public static void setUserName( String name )
	{
		
		userName = name;
		
	}
	
	public static void setUserIcon( Bitmap bitmap )
	{
		
		userIcon = bitmap;
		
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		
		super.onActivityCreated( savedInstanceState );
		
		// Without this, the fragment never receives onOptionsItemSelected, so the toggle would not
		// react to the home button.
		setHasOptionsMenu( true );
		
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		
		// Assigned before inflation so the setUserProfile call at the end of this method finds
		// this instance.
		instance = this;
		
		mainLayout = inflater.inflate( R.layout.swipe_fragment, container, false );
		
		FragmentActivity activity = getActivity();
		
		TextView settingsIconView = (TextView) mainLayout.findViewById( R.id.settingsIcon );
		
		Util.setFont( settingsIconView, activity, 0 );
		
		TextView aboutIconView = (TextView) mainLayout.findViewById( R.id.aboutIcon );
		
		Util.setFont( aboutIconView, activity, 0 );
		
		TextView clearSTBKeyIconView = (TextView) mainLayout.findViewById( R.id.clearSTBKeyIcon );
		
		Util.setFont( clearSTBKeyIconView, activity, 0 );
		
		TextView tvProgramIconView = (TextView) mainLayout.findViewById( R.id.tvProgramIcon );
		
		Util.setFont( tvProgramIconView, activity, 1 );
		
		TextView rcIconView = (TextView) mainLayout.findViewById( R.id.rcIcon );
		
		Util.setFont( rcIconView, activity, 1 );
		
		mainLayout.findViewById( R.id.remote ).setOnClickListener( this );
		
		mainLayout.findViewById( R.id.channels ).setOnClickListener( this );
		
		mainLayout.findViewById( R.id.settings ).setOnClickListener( this );
		
		mainLayout.findViewById( R.id.about ).setOnClickListener( this );
		
		disconnect = mainLayout.findViewById( R.id.clearSTBKey );
		
		disconnect.setOnClickListener( this );
		
		// The initial hidden state is INVISIBLE, which keeps the entry's space, while
		// disconnect(false) later uses GONE, which removes it.
		if ( CurrentState.isConnected() )
		{
			
			disconnect.setVisibility( View.VISIBLE );
			
		}
		else
		{
			
			disconnect.setVisibility( View.INVISIBLE );
			
		}
		
		// The programs entry gets its listener and icon font only in portrait, so a tap on it in
		// landscape does nothing.
		if ( Util.isPortrateMode( activity ) )
		{
			
			mainLayout.findViewById( R.id.programs ).setOnClickListener( this );
			
			TextView channelIconView = (TextView) mainLayout.findViewById( R.id.channelIcon );
			
			Util.setFont( channelIconView, activity, 1 );
			
		}
		
		setUserProfile();
		
		return mainLayout;
		
	}
	
	/**
	 * Lets connection code show or hide the disconnect entry without a reference to the fragment;
	 * it does nothing until a view has been created.
	 */
	public static void disconnect( boolean show )
	{
		
		if ( instance != null && instance.disconnect != null )
		{
			
			if ( show )
			{
				
				instance.disconnect.setVisibility( View.VISIBLE );
				
			}
			else
			{
				
				instance.disconnect.setVisibility( View.GONE );
				
			}
			
		}
		
	}
	
	/**
	 * drawerLayout and drawerContainer are set only by setUp, so setUp must run before this is
	 * called.
	 */
	public void close()
	{
		
		drawerLayout.closeDrawer( drawerContainer );
		
	}
	
	/**
	 * fragmentId names the drawer's container view in the activity's layout, not in this
	 * fragment's layout; it is the view that close and isDrawerOpen act on.
	 */
	public void setUp( int fragmentId, DrawerLayout drawerLayout )
	{
		
		FragmentActivity fragmentActivity = getActivity();
		
		drawerContainer = fragmentActivity.findViewById( fragmentId );
		
		this.drawerLayout = drawerLayout;
		
		ActionBar ab = fragmentActivity.getActionBar();
		
		if ( ab != null )
		{
			
			ab.setDisplayHomeAsUpEnabled( true );
			
			ab.setHomeButtonEnabled( true );
			
		}
		
		// Below API 19 the v4 toggle is used, which takes an explicit drawer icon; from KitKat on
		// the v7 toggle draws its own indicator.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			
			initOldToggle( fragmentActivity );
			
		}
		else
		{
			
			initNewToggle( fragmentActivity );
			
		}
		
	}
	
	private void initOldToggle( FragmentActivity fragmentActivity )
	{
		
		drawerToggleV4 = new android.support.v4.app.ActionBarDrawerToggle( fragmentActivity, drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close )
		{
			
			@Override
			public void onDrawerClosed( View drawerView )
			{
				
				super.onDrawerClosed( drawerView );
				
				postDrawerAction();
				
			}
			
			@Override
			public void onDrawerSlide( View drawerView, float slideOffset )
			{
				
				// Raises the drawer layout above its siblings while it slides, then hides the soft
				// keyboard tied to the main activity's text field so it does not cover the drawer.
				drawerLayout.bringToFront();
				
				super.onDrawerSlide( drawerView, slideOffset );
				
				if ( MainActivity.getInstance() != null )
				{
					
					MainActivity.hideInput();
					
					Statics.inputMethodManager.hideSoftInputFromWindow( MainActivity.getInstance().getTextToSend().getWindowToken(), 0 );
					
				}
				
			}
			
			@Override
			public void onDrawerOpened( View drawerView )
			{
				
				super.onDrawerOpened( drawerView );
				
				postDrawerAction();
				
			}
			
		};
		
		// syncState is posted so it runs after the drawer has restored its open or closed state;
		// run at once, it could show the wrong indicator.
		drawerLayout.post( new Runnable()
		{
			
			@Override
			public void run()
			{
				
				drawerToggleV4.syncState();
				
			}
			
		} );
		
		// Registers the toggle as the listener, so the overridden open, close and slide callbacks
		// above fire.
		drawerLayout.setDrawerListener( drawerToggleV4 );
		
	}
	
	private void initNewToggle( FragmentActivity fragmentActivity )
	{
		
		drawerToggle = new ActionBarDrawerToggle( fragmentActivity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close )
		{
			
			@Override
			public void onDrawerClosed( View drawerView )
			{
				
				super.onDrawerClosed( drawerView );
				
				postDrawerAction();
				
			}
			
			@Override
			public void onDrawerSlide( View drawerView, float slideOffset )
			{
				
				drawerLayout.bringToFront();
				
				super.onDrawerSlide( drawerView, slideOffset );
				
				if ( MainActivity.getInstance() != null )
				{
					
					MainActivity.hideInput();
					
					Statics.inputMethodManager.hideSoftInputFromWindow( MainActivity.getInstance().getTextToSend().getWindowToken(), 0 );
					
				}
				
			}
			
			@Override
			public void onDrawerOpened( View drawerView )
			{
				
				super.onDrawerOpened( drawerView );
				
				postDrawerAction();
				
			}
			
		};
		
		drawerLayout.post( new Runnable()
		{
			
			@Override
			public void run()
			{
				
				drawerToggle.syncState();
				
			}
			
		} );
		
		drawerLayout.setDrawerListener( drawerToggle );
		
	}
	
	/**
	 * Called when the drawer finishes opening or closing: the activity rebuilds its options menu
	 * for the new state, and any pending back toast is cancelled. isAdded and the null check skip
	 * callbacks that arrive after the fragment has been detached; any exception from cancel is
	 * ignored.
	 */
	private void postDrawerAction()
	{
		
		if ( isAdded() )
		{
			
			FragmentActivity activity = getActivity();
			
			if ( activity != null )
			{
				
				activity.invalidateOptionsMenu();
				
				try
				{
					
					if ( Statics.backToast != null )
					{
						
						Statics.backToast.cancel();
						
					}
					
				}
				catch ( Exception e )
				{
					
				}
				
			}
			
		}
		
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		
		super.onConfigurationChanged( newConfig );
		
		// Forwards the change only to the toggle created for this SDK level; before setUp neither
		// exists and nothing is forwarded.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			
			if ( drawerToggleV4 != null )
			{
				
				oldConfigChanged( newConfig );
				
			}
			
		}
		else if ( drawerToggle != null )
		{
			
			drawerToggle.onConfigurationChanged( newConfig );
			
		}
		
	}
	
	private void oldConfigChanged( Configuration newConfig )
	{
		
		drawerToggleV4.onConfigurationChanged( newConfig );
		
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		
		boolean selected = false;
		
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			
			selected = oldItemSelected( item );
			
		}
		else
		{
			
			// On KitKat and later this uses drawerToggle without a null check, so setUp must have
			// run before a menu item is chosen.
			selected = drawerToggle.onOptionsItemSelected( item );
			
		}
		
		// True when the toggle handled the item (the home tap that opens or closes the drawer);
		// otherwise the default handling decides.
		return selected || super.onOptionsItemSelected( item );
		
	}
	
	private boolean oldItemSelected( MenuItem item )
	{
		
		return drawerToggleV4.onOptionsItemSelected( item );
		
	}
	
	public static Swipe getInstance()
	{
		
		return instance;
		
	}
	
	/**
	 * Sets which entries show from two flags. Disconnected: user, remote, channels and programs
	 * are hidden. Connected: the user section shows, and remote shows only when Util.isNormal is
	 * true. If also logged in, channels and programs follow Util.isNormal too, and the name
	 * replaces the welcome text. If not logged in, those entries and the name are hidden and the
	 * welcome text shows. Each view that findViewById does not find is skipped.
	 */
	public static void setUserProfile()
	{
		
		if ( instance != null && instance.mainLayout != null )
		{
			
			View mainLayout = instance.mainLayout;
			
			TextView welcome = (TextView) mainLayout.findViewById( R.id.welcome_text );
			
			TextView name = (TextView) mainLayout.findViewById( R.id.userName );
			
			ImageView icon = (ImageView) mainLayout.findViewById( R.id.userIcon );
			
			View vUser = mainLayout.findViewById( R.id.user );
			
			View vRemote = mainLayout.findViewById( R.id.remote );
			
			View vChannels = mainLayout.findViewById( R.id.channels );
			
			View vPrograms = mainLayout.findViewById( R.id.programs );
			
			if ( CurrentState.isConnected() )
			{
				
				if ( vUser != null )
				{
					
					vUser.setVisibility( View.VISIBLE );
					
				}
				
				if ( vRemote != null )
				{
					
					if ( Util.isNormal( instance.getActivity() ) )
					{
						
						vRemote.setVisibility( View.VISIBLE );
						
					}
					else
					{
						
						vRemote.setVisibility( View.GONE );
						
					}
					
				}
				
				// Starts as the stored icon and is replaced by the bundled profile image when not
				// logged in; if it is still null, the ImageView keeps its current image.
				Bitmap bitmap = userIcon;
				
				if ( CurrentState.isLoggedIn() )
				{
					
					if ( vChannels != null )
					{
						
						if ( Util.isNormal( instance.getActivity() ) )
						{
							
							vChannels.setVisibility( View.VISIBLE );
							
						}
						else
						{
							
							vChannels.setVisibility( View.GONE );
							
						}
						
					}
					
					if ( vPrograms != null )
					{
						
						if ( Util.isNormal( instance.getActivity() ) )
						{
							
							vPrograms.setVisibility( View.VISIBLE );
							
						}
						else
						{
							
							vPrograms.setVisibility( View.GONE );
							
						}
						
					}
					
					if ( welcome != null )
					{
						
						welcome.setVisibility( View.GONE );
						
					}
					
					if ( name != null && userName != null )
					{
						
						name.setText( userName );
						
						name.setVisibility( View.VISIBLE );
						
					}
					
				}
				else
				{
					
					if ( vChannels != null )
					{
						
						vChannels.setVisibility( View.GONE );
						
					}
					
					if ( vPrograms != null )
					{
						
						vPrograms.setVisibility( View.GONE );
						
					}
					
					// Loaded through MainActivity's instance rather than this fragment's activity.
					bitmap = Util.getBitmapFromResById( MainActivity.getInstance(), R.drawable.img_profile );
					
					if ( name != null )
					{
						
						name.setVisibility( View.GONE );
						
					}
					
					if ( welcome != null )
					{
						
						welcome.setVisibility( View.VISIBLE );
						
					}
					
				}
				
				if ( icon != null && bitmap != null )
				{
					
					icon.setImageBitmap( bitmap );
					
				}
				
			}
			else
			{
				
				if ( vUser != null )
				{
					
					vUser.setVisibility( View.GONE );
					
				}
				
				if ( vRemote != null )
				{
					
					vRemote.setVisibility( View.GONE );
					
				}
				
				if ( vChannels != null )
				{
					
					vChannels.setVisibility( View.GONE );
					
				}
				
				if ( vPrograms != null )
				{
					
					vPrograms.setVisibility( View.GONE );
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Does nothing when the main activity or its pager is not available.
	 */
	public static void setPagerItem( int item )
	{
		
		MainActivity priletraRemote = MainActivity.getInstance();
		
		if ( priletraRemote != null )
		{
			
			CustomViewPager viewPager = priletraRemote.getViewPager();
			
			if ( viewPager != null )
			{
				
				viewPager.setCurrentItem( item );
				
			}
			
		}
		
	}
	
	/**
	 * The first switch handles entries that work in any connection state; settings and about also
	 * cancel all pending connection tasks. The disconnect entry does not hide itself here.
	 */
	@Override
	public void onClick( View v )
	{
		
		int id = v.getId();
		
		switch ( id )
		{
		
			case R.id.settings:
				
				MainActivity.openActivity( Settings.class );
				
				ConnectionTask.cancelAll();
				
				break;
			case R.id.about:
				
				// Statics.openingAbout is set only in landscape, before the About screen opens.
				if ( Util.isLandscapeMode( getActivity() ) )
				{
					
					Statics.openingAbout = true;
					
				}
				
				MainActivity.openActivity( About.class );
				
				ConnectionTask.cancelAll();
				
				break;
			
			// Removes the stored set-top-box code, logs out, and closes the socket, in that order.
			case R.id.clearSTBKey:
				
				CurrentState.removePref( Keys.Prefs.STBCODE );
				
				ConnectionTask.logOut();
				
				ConnectionTask.disconnectSocket();
				
				break;
			
		}
		
		// Page changes need a connection and a non-zero user id; otherwise a tap on remote,
		// channels or programs only closes the drawer. For example, tapping channels while
		// disconnected leaves the pager where it is. Both branches close the drawer, so every
		// entry closes it.
		if ( CurrentState.isConnected() && CurrentState.getUserId() != 0 )
		{
			
			switch ( id )
			{
			
				// Pager pages are fixed by position: 0 is the remote, 1 channels, 2 programs.
				case R.id.remote:
					
					setPagerItem( 0 );
					
					break;
				
				case R.id.channels:
					
					setPagerItem( 1 );
					
					break;
				
				case R.id.programs:
					
					setPagerItem( 2 );
					
					break;
				
			}
			
			close();
			
		}
		else
		{
			
			close();
			
		}
		
	}
	
	/**
	 * False when no fragment exists or setUp has not run, so callers get no exception before the
	 * drawer is set up.
	 */
	public static boolean isDrawerOpen()
	{
		
		return instance != null && instance.drawerLayout != null && instance.drawerContainer != null && instance.drawerLayout.isDrawerOpen( instance.drawerContainer );
		
	}
	
}
