/*
 * Builds one page of a horizontal book carousel for each BookStoreModuleInfo. instantiateItem
 * inflates a card and fills in the name, description, formatted read count, star grade, cover and
 * type icon, then adds the card to the ViewPager container. Clicks on the read button and on the
 * card root both go to the single BookItemClickListener, which receives the page view, the clicked
 * view, the position and the moduleType fixed at construction. setItemClickListener has to be
 * called before a page can be clicked, because both click handlers call the listener without a
 * check.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookStoreViewPagerAdapter extends PagerAdapter{

	private List<BookStoreModuleInfo> moduleInfos;
	private Context context;
	private BookItemClickListener itemClickListener;
	/**
	 * Passed unchanged as itemType to every click callback, so one listener can serve several
	 * carousels and tell them apart.
	 */
	private int moduleType;

	public BookStoreViewPagerAdapter(List<BookStoreModuleInfo> moduleInfos,Context context,int moduleType){
		super();
		this.moduleInfos = moduleInfos;
		this.context = context;
		this.moduleType = moduleType;
	}
	
	//加载类型图标
	private void loadTypeIcon(ImageView iconView,int type){
		switch(type){
		case 1:
			Picasso.with(context).load(R.drawable.type_color_egg).into(iconView);
			break;
		case 2:
			Picasso.with(context).load(R.drawable.type_rzk).into(iconView);
			break;
		case 3:
			Picasso.with(context).load(R.drawable.type_magic_glasses).into(iconView);
			break;
		case 4:
			Picasso.with(context).load(R.drawable.type_ar_book).into(iconView);
			break;
		case 5:
			Picasso.with(context).load(R.drawable.type_some_read).into(iconView);
			break;
		}
	}
	
	/**
	 * A non-empty path is requested with default_pic as both placeholder and error image; a null
	 * or empty path skips the request and shows default_pic directly.
	 */
	private void loadCover(RoundedImageView imageView,String path){
		if (!TextUtils.isEmpty(path)) {
			Picasso.with(context).load(path).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).into(imageView);
		}else{
			Picasso.with(context).load(R.drawable.default_pic).into(imageView);
		}
	}
	
	public void setItemClickListener(BookItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return moduleInfos == null?0:moduleInfos.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {  
	     final BookStoreModuleInfo moduleInfo = moduleInfos.get(position);
	     
	     // Inflated without a parent, so the layout root's layout_ attributes are not applied; the
	     // page is attached to the container further down.
	     final View itemView = LayoutInflater.from(context).inflate(R.layout.book_store_first_type_item, null);
	     RoundedImageView coverIv = (RoundedImageView)itemView.findViewById(R.id.iv_first_type_pic);//封面
	     ImageView typeIv = (ImageView)itemView.findViewById(R.id.iv_book_type);//类型图标
	     TextView bookName = (TextView)itemView.findViewById(R.id.tv_first_type_name);//书名
	     StarView starView = (StarView)itemView.findViewById(R.id.star_first_type);//星级
	     TextView bookDesc = (TextView)itemView.findViewById(R.id.tv_first_type_desc);//描述
	     TextView readTime = (TextView)itemView.findViewById(R.id.tv_first_type_read_time);//阅读次数	
	     Button readBtn = (Button)itemView.findViewById(R.id.btn_first_type_read);//阅读按钮
	     View rootView = itemView.findViewById(R.id.root_view);
	     
	     bookName.setText(moduleInfo.getItemName());//书名
	     bookDesc.setText(moduleInfo.getItemDesc());//描述
	     readTime.setText(String.format(context.getString(R.string.read_time),moduleInfo.getItemReadTimes()));//阅读次数
	     // The stored value is halved for the star widget, so an item star value of 7 shows as 3.5
	     // stars.
	     starView.setGrade(context, moduleInfo.getItemStar()/2.0f);//星级数量	
	     //加载封面
	     loadCover(coverIv, moduleInfo.getItemIcon());
	     //加载类型图标
	     loadTypeIcon(typeIv, moduleInfo.getItemType());

	     //按钮点击
	     readBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This handler and the root handler both pass the clicked view as v, which is how
				// the listener tells the read button apart from a tap elsewhere on the card.
				itemClickListener.onPagerItemClick(itemView,v, position,moduleType);
			}
		});
	     
	     //root点击
	     rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemClickListener.onPagerItemClick(itemView,v, position,moduleType);
				}
			});
	     
	     // The same object is returned here and later handed back to destroyItem and
	     // isViewFromObject, which remove it and match it by identity.
	     container.addView(itemView);
	     return itemView;  
	}  
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public interface BookItemClickListener{
		public void onPagerItemClick(View view,View v, int position, int itemType);
	}

}
