package unnamed;

/**
 * 面板抽象类
 */
public abstract class Panel extends BorderedPanel
{
}
