/*
 * Builds the model drawn for a non-player character from its definition and animation state.
 * getAnimatedModel picks the frames and timing used to pose the definition's model, and
 * getRotatedModel adds an attached spot-anim model while one plays, records the model height and
 * copies per-definition flags. Without a definition no model is produced and the NPC counts as not
 * visible.
 */
package com.ralranor.entity;

import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.gpu.GpuMaterials;
import com.ralranor.graphics.model.Model;

public final class NPC extends Entity
{

	public NPCDef desc;

	private Model getAnimatedModel()
	{
		// A primary animation is used only once its start delay has run out; its current and next
		// frames, the current frame's delay and animCycle are passed for blending between them.
		if (anim >= 0 && animationDelay == 0)
		{
			Animation animation = Animation.anims[anim];
			int primaryFrame = animation.frameAt(currentAnimFrame);
			int extraFrame = -1;
			int secondaryFrame = animation.frameAt(nextAnimationFrame);
			int animDuration = animation.delays[currentAnimFrame];
			int cycle = animCycle;

			// A second animation other than idleAnim is laid over the primary one as the extra
			// frame.
			if (forcedAnim >= 0 && forcedAnim != idleAnim)
			{
				extraFrame = Animation.anims[forcedAnim].frameAt(currentForcedAnimFrame);
			}

			return desc.method164(extraFrame, primaryFrame, Animation.anims[anim].animationFlowControl, secondaryFrame, animDuration, cycle);
		}

		int primaryFrame = -1;
		int secondaryFrame = -1;
		int animDuration = 0;
		int cycle = 0;
		
		// Otherwise forcedAnim is posed alone with the idle counters; with neither, -1 frames and
		// zero timing are passed.
		if (forcedAnim >= 0)
		{
			Animation animation = Animation.anims[forcedAnim];
			primaryFrame = animation.frameAt(currentForcedAnimFrame);
			secondaryFrame = animation.frameAt(nextIdleAnimationFrame);
			animDuration = animation.delays[currentForcedAnimFrame];
			cycle = idleCycle;
		}

		return desc.method164(
			-1, primaryFrame, null, secondaryFrame, animDuration, cycle
		);
	}

	@Override
	public Model getRotatedModel()
	{
		if (desc == null)
		{
			return null;
		}

		Model animatedModel = getAnimatedModel();

		if (animatedModel == null)
		{
			return null;
		}

		// Taken from the posed model so the height follows the current frame.
		height = animatedModel.modelHeight;

		if (graphic != -1 && currentAnim != -1)
		{
			SpotAnim graphic = SpotAnim.cache[this.graphic];
			Model graphicModel = graphic.getModel();
			if (graphicModel != null)
			{
				int frame = graphic.animation.frameIDs[currentAnim];
				Model[] models = {animatedModel, null};
				Model model = new Model(true, FrameReader.isNullFrame(frame), false, graphicModel);

				model.translate(0, -graphicHeight, 0);
				model.createBones();
				model.applyTransform(frame);
				model.triangleSkin = null;
				model.vertexSkin = null;

				// 128 is the unscaled size, so a graphic at 128 by 128 skips scaling.
				if (graphic.getSizeXY() != 128 || graphic.getSizeZ() != 128)
				{
					model.scaleT(graphic.getSizeXY(), graphic.getSizeXY(), graphic.getSizeZ());
				}

				GpuMaterials.apply(model, GpuMaterials.Kind.GRAPHIC, graphic.getId(), null);
				model.light(64 + graphic.shadow, 850 + graphic.lightness, -30, -50, -30, true);

				models[1] = model;
				// The posed NPC and the graphic are merged into one model that replaces the
				// returned one.
				animatedModel = new Model(models);
			}
		}

		if (desc.squaresNeeded == 1)
		{
			animatedModel.rendersWithinOneTile = true;
		}
		animatedModel.preciseHover = desc.preciseHover;
		return animatedModel;
	}

	@Override
	public boolean isVisible()
	{
		return desc != null;
	}

}
