package com.renronix.allayfolks.block;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Which player looks through which camera, kept both ways so each lookup is
 *  direct and stale entries are replaced rather than piled up. */
public final class CameraUsers
{
   private static final Map<Integer, BlockPos> BY_PLAYER = new HashMap<>();
   private static final Map<BlockPos, Integer> BY_CAMERA = new HashMap<>();

   private CameraUsers()
   {
   }

   /** Presence in, presence out (-1). One camera holds one player at a time; a
       player sits behind one lens. */
   static synchronized void set(BlockPos camera, int playerId)
   {
      // Drops this camera's previous occupant before recording the new one.
      Integer old = BY_CAMERA.remove(camera);
      if (old != null)
      {
         // Removes only if that player still points at this camera, so a player who already moved
         // on keeps their new entry.
         BY_PLAYER.remove(old, camera);
      }
      if (playerId != -1)
      {
         // An immutable copy is used as the key, because a mutable BlockPos changing later would
         // lose the entry.
         BlockPos pos = camera.immutable();
         BlockPos before = BY_PLAYER.put(playerId, pos);
         // A player moving to another camera frees the camera they were recorded at before.
         if (before != null && !before.equals(pos))
         {
            BY_CAMERA.remove(before);
         }
         BY_CAMERA.put(pos, playerId);
      }
   }

   /** The camera this player looks through, or null. */
   @Nullable
   public static synchronized BlockPos cameraOf(int playerId)
   {
      return BY_PLAYER.get(playerId);
   }

   /** Forgets all entries. */
   public static synchronized void clear()
   {
      BY_PLAYER.clear();
      BY_CAMERA.clear();
   }
}
