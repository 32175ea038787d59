package me.tortetec;

import org.bukkit.Material;
import org.bukkit.Particle;

/*
 * Simple class to store
 * material and particle associated with
 * the trail the user is currently using.
 */

public class Trail {
	public Material material;
	/**
	 * Only the two-argument constructor sets this; the one-argument one leaves it null.
	 */
	public Particle particle;
	public Trail(Material material, Particle particle) {
		this.material = material;
		this.particle = particle;
	}
	public Trail(Material material) {
		this.material = material;
	}
}
