// Stand-in for Mojang's profile repository, a sign-in service: the players in stubs/resources/profiles.txt.
package com.mojang.authlib;

import com.mojang.authlib.yggdrasil.response.NameAndId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class GameProfileRepository {

    public static final List<NameAndId> PROFILES = new BufferedReader(new InputStreamReader(GameProfileRepository.class.getResourceAsStream("/profiles.txt")))
        .lines().map(line -> new NameAndId(UUID.fromString(line.split(" ")[1]), line.split(" ")[0])).toList();

    public Optional<NameAndId> findProfileByName(String name) {
        return PROFILES.stream().filter(profile -> profile.name().equalsIgnoreCase(name)).findFirst();
    }
}
