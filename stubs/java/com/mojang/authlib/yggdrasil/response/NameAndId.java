// Stand-in for authlib's player name and UUID.
package com.mojang.authlib.yggdrasil.response;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
