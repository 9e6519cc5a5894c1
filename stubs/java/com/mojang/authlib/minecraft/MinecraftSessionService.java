// Stand-in for Mojang's session service, a sign-in service: the profile repository's players.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public class MinecraftSessionService {

    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        return GameProfileRepository.PROFILES.stream().filter(profile -> profile.id().equals(id)).findFirst()
            .map(profile -> new ProfileResult(new GameProfile(profile.id(), profile.name()))).orElse(null);
    }
}
