// Stand-in for the Unity engine's player lifecycle listener; Unity itself is not part of this project.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
