/*
 * Keeps static state shared across classes: key flags that other classes set and read, and
 * constant tables of eight entries each, from stat levels and image names to dialog lines and
 * vehicle names.
 */
package NorriTor;

public final class RaceData
{
	public static boolean	isUpHeld			= false;
	public static boolean	isDownHeld			= false;
	public static boolean	isLeftHeld			= false;
	public static boolean	isRightHeld			= false;
	public static boolean	isFireHeld			= false;
	public static boolean	isLeftSoftHeld		= false;
	public static boolean	isRightSoftHeld		= false;
	/**
	 * StageScene acts on this only together with another key flag and clears it after acting, so
	 * it works as a one-shot request.
	 */
	public static boolean	isAdvanceRequested	= false;
	public static boolean	isNum5Held			= false;
	
	/**
	 * Each stat table has eight entries, like vehicleNames, with levels from 1 to 5.
	 */
	public static final byte[]	speedLevels		= {3,	3,	5,	1,	4,	2,	2,	4 };
	public static final byte[]	jumpLevels		= {3,	1,	3,	5,	4	,5	,2	,4};
	public static final byte[]	rhythmLevels	= {4,	5,	3,	4,	3,	4,	5,	3};
	public static final byte[]	strengthLevels	= {3,	5,	1,	2,	1	,4	,3	,5};
	
	public static final String[]		backgroundNamesA	= {	"gbg_a0.png","gbg_a1.png","gbg_a2.png","gbg_a0.png"
																										,"gbg_a1.png","gbg_a2.png","gbg_a3.png","gbg_a0.png"	};
	
	/**
	 * Index 6 holds the word none instead of a file name.
	 */
	public static final String[]		backgroundNamesB	= {	"gbg_b0.png","gbg_b1.png","gbg_b2.png","gbg_b3.png"
																										,	"gbg_b4.png","gbg_b5.png","none"	,	"gbg_b6.png"	};
	/**
	 * Unlike the background tables these names have no file extension; indices 4 and 5 repeat
	 * ground_0 and ground_1.
	 */
	public static final String[]		groundNames	= {		"ground_0","ground_1","ground_2","ground_3"
																							,			"ground_0","ground_1","ground_4","ground_5"		};
	
	/**
	 * Rows differ in length (the second has 3 lines, the third 4, the rest 9), so an index must be
	 * checked against its own row.
	 */
	public static final String[][]	dialogLines	= {
		{	"Go Go Go","Let's get more!","You're getting a knack!","Who will be the next!!"
			,	"No one can stop us!","Destroy'em all!!","Do something!","You make me nerves."	,"Not good at all..."	},
		{	"Why don't you kneel?","Belated effort..."	,"How come so desperate?"	},
		{	"Please! Somebody help!","Is this my end...?","Oh...Mother...","What would happen to me?"	},
		{	"That's the way.","No surprise.","Ride on!","You know how it's done!"	,"Charge!!"
			,	"Move it or lose it!","Hurry up!","Wathc out for my ship!","You're useless..."	},
		{	"Cannot lose!","Wait for me~","You're doing fine!","You are the best!"
			,	"That is mine!","Watch our for the next!","Hey! Get a grip!","Wow! Are you OK?","I'm counting on you!"	},
		{	"It's on time.","I picked a right person!","So far so good!","Avoid standing out!"
			,	"Dash to the destination!","Target has destroyed!","Drive careful!","We can still make it!","We can still make it!"	},
		{	"You are good match!","Can't get behind!","You're pretty good!","I wish you smashed!","You cheat!!"
			,	"It's just started!","That's all you got?","Is your ship OK?","Awesome! Nice hit!"	},
		{	"Let's go~","I know I can make it!","I won't give up!","Get out of my way!","I am coming!!"
			,	"Nice and beautiful Jump~","Oh dear...Hurry!"	,"I'm getting dizzy...","I'm getting dizzy..."	}
	};
	
	public static final String[]		vehicleNames	= {	"Mammoth","Marathon","Chinese Horse","Ship"
																								,"Western Horse"	,	"Tank"	,"UFO"	,"School Girl"	};
}
