package cn.valvolia.timeutils;

/**
 * Supplies a wheel's items by index, with count and widest text length.
 */
public interface WheelAdapter {
    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * 获取最大的宽度，根据这个宽度可以设置项目的文本的大小
     */
    int getMaximumLength();

    /**
     * 获取每个项目的描述
     *
     * @param index item's index
     * @return the item description
     */
    String getItem(int index);
}
