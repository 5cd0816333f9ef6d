package main.seggen.atlas.similarity;

import java.util.concurrent.Callable;

import javax.media.j3d.Transform3D;

import main.seggen.atlas.Atlas;

/**
 * The similarity of atlas and image under one affine transformation; higher is better. call()
 * computes it, compute() returns it (computing it first if call() has not run).
 */
public abstract class SimilarityMeasure implements Callable<SimilarityMeasure>
{
	protected final Atlas _atlas;
	protected final Transform3D _trans;
	protected EntropieComputer _joint_entropy = new EntropieComputer();
	private Float _value = null;

	protected SimilarityMeasure(Atlas atlas, Transform3D trans)
	{
		_atlas = atlas;
		_trans = trans;
	}

	/**
	 * Computes the similarity; _joint_entropy holds the joint histogram afterwards.
	 */
	protected abstract float compute_similarity();

	@Override
	public SimilarityMeasure call() throws Exception
	{
		compute();
		return this;
	}

	public synchronized float compute()
	{
		if (_value == null)
			_value = compute_similarity();
		return _value;
	}

	public Transform3D get_transformation()
	{
		return _trans;
	}

	public EntropieComputer get_joint_entropy()
	{
		return _joint_entropy;
	}
}
