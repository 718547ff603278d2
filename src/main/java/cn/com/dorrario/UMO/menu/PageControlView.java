/*
 * Draws page-indicator dots in a horizontal row for a pager whose page count is set with setCount.
 * Each generatePageControl call clears and rebuilds the row. It shows at most six dots, covering
 * the block of six pages that holds the current page, with that page in the focused style.
 */
package cn.com.dorrario.UMO.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.dorrario.UMO.R;

public class PageControlView extends LinearLayout{
	private Context context;
	private int count;  
  
    public PageControlView(Context context,AttributeSet attr){  
        super(context,attr);  
        init(context);  
    }
    
    public PageControlView(Context context){   
        super(context);  
        init(context);  
    }

    public int getCount() {  
        return count;  
    }  
  
    public void setCount(int count) {  
        this.count = count;  
    }  
  
    private void init(Context context) {  
        this.context = context;     
    }  
     
    public void generatePageControl(int currentIndex) {  
        generatePageControl(currentIndex, 1);  
    }  
  
    public void generatePageControl(int currentIndex, int color) {  
        this.removeAllViews();
        int pageNum = 6;
        int pageNo = currentIndex + 1;
        int pageSum = count;  
        // With one page or none, the row stays empty.
        if (pageSum > 1) {  
            // Finds the first page of the current block of six. Index 6 gives pageNo 7 and start
            // 6. Index 5 gives pageNo 6, which divides evenly, and the minus one keeps it in block
            // 0.
            int currentNum = (pageNo % pageNum == 0) ? pageNo/pageNum -1 : pageNo/pageNum;
            currentNum = currentNum * pageNum;
            if (currentNum < 0) {
            	currentNum = 0;
            }
            // Stops at the last page: 8 pages with start 6 draw only the dots for pages 7 and 8.
            for (int i = 0; i < pageNum && currentNum + i + 1 <= pageSum && pageSum >= 2; i++) {
                ImageView imageView = new ImageView(this.context);  
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
                //选中状态
                if (currentNum + i + 1 == pageNo) {  
                    // Colour 0 selects black images and 1 white; any other value leaves the dot
                    // with no image.
                    if (color == 0) {  
                        imageView.setImageResource(R.drawable.page_indicator_focused_black);  
                    } else if(color == 1) {  
                        imageView.setImageResource(R.drawable.page_indicator_focused_white);  
                    }  
                //未选中状态
                } 
                else {  
                    if (color == 0) {  
                        imageView.setImageResource(R.drawable.page_indicator_black);
                    } else if(color == 1) {  
                        imageView.setImageResource(R.drawable.page_indicator_white);  
                    }
                }  
                this.addView(imageView);  
            }  
        }  
    }  
   
}
