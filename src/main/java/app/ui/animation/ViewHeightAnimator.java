/*
 * Hides or reveals a view by rewriting its layout height on each animation frame and requesting
 * layout. collapse shrinks from the current measured height toward zero, then sets GONE; expand
 * measures the content at the parent's width with unbounded height, starts at 1 pixel and ends at
 * WRAP_CONTENT. Duration in milliseconds equals the height in dp, e.g. 300 px at density 2 lasts
 * 150 ms.
 */
package app.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ViewHeightAnimator
{
  public static void collapse( final View view )
  {
    final int height = view.getMeasuredHeight();
    Animation animation = new Animation()
    {
      @Override
      protected void applyTransformation( float interpolatedTime, Transformation transformation )
      {
        // On the last frame the view is hidden rather than given height 0.
        if ( interpolatedTime == 1F )
        {
          view.setVisibility( View.GONE );
        }
        else
        {
          view.getLayoutParams().height = height - ( (int) ( height * interpolatedTime ) );
          view.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds()
      {
        return true;
      }
    };
    animation.setDuration( (int) ( height / view.getContext().getResources().getDisplayMetrics().density ) );
    view.startAnimation( animation );
  }

  public static void expand( final View view )
  {
    // Exact parent width with unspecified height yields the full content height even while the
    // view is GONE.
    int widthSpec = View.MeasureSpec.makeMeasureSpec( ( (View) view.getParent() ).getWidth(), View.MeasureSpec.EXACTLY );
    int heightSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
    view.measure( widthSpec, heightSpec );
    final int height = view.getMeasuredHeight();
    view.getLayoutParams().height = 1;
    view.setVisibility( View.VISIBLE );
    Animation animation = new Animation()
    {
      @Override
      protected void applyTransformation( float interpolatedTime, Transformation transformation )
      {
        // Switching to WRAP_CONTENT at the end lets the view resize with later content changes.
        view.getLayoutParams().height = interpolatedTime == 1F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) ( height * interpolatedTime );
        view.requestLayout();
      }

      @Override
      public boolean willChangeBounds()
      {
        return true;
      }
    };
    animation.setDuration( (int) ( height / view.getContext().getResources().getDisplayMetrics().density ) );
    view.startAnimation( animation );
  }
}
