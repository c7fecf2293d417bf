package com.mivofen.ane;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The ANE main context class.
 */
public abstract class Context {

	private final String name;

	/**
	 * The context name is the class name after the last dot, so a subclass DLC in com.lantatra.dlc is
	 * named "DLC".
	 */
	public Context() {
		String qualifiedName = this.getClass().getName();
		this.name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	public void dispose() {
	}

	/**
	 * The name of the context.
	 * 
	 * @return The simple class name of the context.
	 */
	public String getName() {
		return this.name;
	}

	protected void registerFunction(String name) {
	}

	/**
	 * Forwards the call to the Unity object, with the arguments joined by
	 * commas.
	 */
	public <T> void asyncFlashCall(Class<T> responseType,
			Object responseTag, String name, Object... args) {
		String parameters = "";
		// Arguments are joined with commas and no escaping, so an argument containing a comma
		// splits on the Unity side; a null argument throws here.
		for (int i = 0; i < args.length; ++i) {
			if (i > 0) {
				parameters += ",";
			}
			parameters += args[i].toString();
		}
		// Every call goes to the same Unity object; only the method name varies.
		UnityPlayer.UnitySendMessage("gsUnityDLC", name, parameters);
	}

	protected void initContext() {
	}
	
	public Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	//----------- Lifecycle methods

	public void onStart() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onRestart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
