/*
 * Points GeckoLib at the dweller's geometry, texture and animation files, all under the mod
 * namespace. Each getter ignores the entity it is given, so every dweller shares the same three
 * assets.
 */
package com.nordara.mod.client.model;

import com.nordara.mod.NordaRa;
import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DwellerModel extends GeoModel<DwellerEntity> {

    @Override
    public ResourceLocation getModelResource(DwellerEntity animatable) {
        return NordaRa.id("geo/dweller.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DwellerEntity animatable) {
        return NordaRa.id("textures/entity/dweller.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DwellerEntity animatable) {
        return NordaRa.id("animations/dweller.animation.json");
    }
}
