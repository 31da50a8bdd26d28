/*
 * Feeds the address list: row 0 is a header holding shortcut buttons, and each later row shows one
 * entry of the fragment's data2 with its name and a round avatar. The fragment owns the data, the
 * Glide request manager, the resources and the one click listener; this adapter only inflates,
 * binds and wires clicks to that listener.
 */
package com.renrevia.cloudsynergy.root_page

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.textBitmap
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class AddrAdapter(val fragment: AddrFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returning the position lets onCreateViewHolder tell the header (type 0) from entry rows (any
     * type above 0).
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty data2 still shows the header alone.
        return fragment.data2.size + 1
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType > 0 -> {
                object : RecyclerView.ViewHolder(
                    fragment.layoutInflater.inflate(
                        R.layout.address_item,
                        viewGroup,
                        false
                    )
                ) {
                }.apply {
                    // Entry clicks reach the listener's default branch, which reads the row's tag
                    // set in onBindViewHolder.
                    itemView.setOnClickListener(fragment.listener)
                }
            }

            else -> {
                object : RecyclerView.ViewHolder(
                    fragment.layoutInflater.inflate(
                        R.layout.address_item_head,
                        viewGroup,
                        false
                    )
                ) {
                }.apply {
                    // The four header buttons share one listener, which tells them apart by view
                    // id.
                    itemView.findViewById<DrawableTextView>(R.id.organization).setOnClickListener(fragment.listener)
                    itemView.findViewById<DrawableTextView>(R.id.department).setOnClickListener(fragment.listener)
                    itemView.findViewById<DrawableTextView>(R.id.filiale).setOnClickListener(fragment.listener)
                    itemView.findViewById<TextView>(R.id.search).setOnClickListener(fragment.listener)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header needs no binding; entry position p maps to data2[p - 1], so position 3 shows
        // data2[2].
        if (position > 0) {
            val data = fragment.data2[position - 1]
            holder.itemView.findViewById<DrawableTextView>(R.id.drawable_text).text = data["name"].toString()
            // The listener reads this map back to get the entry's id.
            holder.itemView.tag = data
            val dimen = fragment.resources.getDimension(R.dimen.dp43).toInt()
            // The avatar is cropped to a circle, loaded into a dp43 square target and set as the
            // name text's start drawable.
            fragment.glide
                .load(getUrlString(data["avatar"].toString()))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(object : CustomTarget<Drawable>(dimen, dimen) {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        holder.itemView.findViewById<DrawableTextView>(R.id.drawable_text).setDrawableStart(resource)
                    }

                    // If the avatar cannot load, a bitmap drawn from the name at dp40 size takes
                    // its place.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        val bitmap = textBitmap(
                            data["name"].toString(),
                            fragment.resources.getDimension(R.dimen.dp40).toInt()
                        )
                        holder.itemView.findViewById<DrawableTextView>(R.id.drawable_text).setDrawableStart(
                            BitmapDrawable(
                                bitmap
                            )
                        )

                    }

                    // Left empty, so clearing the request changes nothing on the row.
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
    }
}
