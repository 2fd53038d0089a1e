package com.talterel.resources;

public final class R
{
	private R() { }
	
	public static final class string 
	{ 
		public static int app_id = 2131820579;
		
		private string() { }
	}
	
	public static final class drawable
	{ 
		public static int notif_icon = 2131231105;
		
		private drawable() { }
	}
}
